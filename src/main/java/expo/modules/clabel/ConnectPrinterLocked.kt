/*
 * Connects to a printer address while holding the module's operations mutex, and adds a wrapper
 * that first moves the call onto the IO dispatcher before taking that lock.
 */
package expo.modules.clabel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Runs [ClabelPrinterModule.connectPrinter] under [ClabelPrinterModule.operations]. */
internal suspend fun connectPrinterLocked(module: ClabelPrinterModule, address: String): Map<String, Any?> {
    module.operations.withLock {
        // Returning from inside withLock still releases the mutex, because withLock unlocks in a
        // finally block.
        return module.connectPrinter(address)
    }
}

/** Runs [connectPrinterLocked] on [Dispatchers.IO]. */
internal suspend fun ClabelPrinterModule.connectPrinterOnIo(address: String): Map<String, Any?> =
    withContext(Dispatchers.IO) {
        connectPrinterLocked(this@connectPrinterOnIo, address)
    }
