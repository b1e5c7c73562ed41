package expo.modules.clabel

import kotlinx.coroutines.sync.withLock

/** Builds the connected device map under [ClabelPrinterModule.operations], or null. */
internal suspend fun deviceMapLocked(module: ClabelPrinterModule): Map<String, Any>? {
    module.operations.withLock {
        // Read once under the lock so the checks and remoteDevice use one socket.
        val socket = module.socket
        if (socket == null || !socket.isConnected || !module.verified) return null
        return module.deviceMap(socket.remoteDevice)
    }
}
