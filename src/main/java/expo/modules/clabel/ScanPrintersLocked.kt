/*
 * Runs the module's printer scan while holding its operations mutex, with a wrapper that switches
 * to the IO dispatcher first and returns the scanned list.
 */
package expo.modules.clabel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Runs [ClabelPrinterModule.scanPrinters] under [ClabelPrinterModule.operations]. */
internal suspend fun scanPrintersLocked(module: ClabelPrinterModule): List<Map<String, Any?>> {
    module.operations.withLock {
        return module.scanPrinters()
    }
}

/** Runs [scanPrintersLocked] on [Dispatchers.IO]. */
internal suspend fun ClabelPrinterModule.scanPrintersOnIo(): List<Map<String, Any?>> =
    withContext(Dispatchers.IO) {
        // The labelled this is the module receiver; inside withContext's block, plain this would
        // be the coroutine scope.
        scanPrintersLocked(this@scanPrintersOnIo)
    }
