/*
 * Sends label fields with width, height and gap to the printer while holding the module's
 * operations mutex, plus a wrapper that switches to the IO dispatcher first.
 */
package expo.modules.clabel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Runs [ClabelPrinterModule.sendLabel] under [ClabelPrinterModule.operations]. */
internal suspend fun sendLabelLocked(
    module: ClabelPrinterModule,
    fields: Map<String, String>,
    width: Int,
    height: Int,
    gap: Int,
) {
    // Holding the mutex keeps a send from overlapping a connect, scan or close on the same module.
    module.operations.withLock {
        module.sendLabel(fields, width, height, gap)
    }
}

/** Runs [sendLabelLocked] on [Dispatchers.IO]. */
internal suspend fun ClabelPrinterModule.sendLabelOnIo(
    fields: Map<String, String>,
    width: Int,
    height: Int,
    gap: Int,
) = withContext(Dispatchers.IO) {
    sendLabelLocked(this@sendLabelOnIo, fields, width, height, gap)
}
