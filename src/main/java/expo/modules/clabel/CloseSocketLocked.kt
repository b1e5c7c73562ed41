/*
 * Closes the module's socket while holding its operations mutex, so closing never overlaps another
 * locked operation.
 */
package expo.modules.clabel

import kotlinx.coroutines.sync.withLock

/** Runs [ClabelPrinterModule.closeSocket] under [ClabelPrinterModule.operations]. */
internal suspend fun closeSocketLocked(module: ClabelPrinterModule) {
    module.operations.withLock {
        module.closeSocket()
    }
}
