/*
 * Bridges JavaScript to Clabel CT221B and CT221D label printers over Bluetooth Classic. It scans
 * for bonded and nearby devices whose name matches the model, opens an RFCOMM SPP socket and
 * confirms the model with a handshake, then sends a setup command followed by a bitmap frame
 * rendered from the label fields. Calls share the socket and verified fields, and a print goes
 * ahead only when both describe a verified, connected socket. The failure paths in connectPrinter
 * and sendLabel end in closeSocket, and after OnDestroy the destroyed flag makes adapter() and
 * connects that are in progress fail.
 */
package expo.modules.clabel

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ClabelPrinterModule : Module() {
  /**
   * OnDestroy sets this, and it is checked in adapter() and again right after connect() returns,
   * so a connect that finishes during teardown is aborted.
   */
  @Volatile private var destroyed = false
  /**
   * connectPrinter stores each candidate here before its blocking connect(), so closeSocket can
   * close a connection that is still opening; later checks use !== to notice that it was replaced
   * or cleared.
   */
  @Volatile internal var socket: BluetoothSocket? = null
  /**
   * Set to true only after the handshake confirms the model, and reset by closeSocket.
   */
  @Volatile internal var verified = false
  // Serializes scan, connect and print operations.
  internal val operations = Mutex()
  /**
   * Matches anywhere in the name and ignores case, so "Clabel ct-221B" and "CT 221D" match, but
   * "CT221C" does not.
   */
  private val supportedModel = Regex("CT[- ]?221[BD]", RegexOption.IGNORE_CASE)

  /**
   * The React context is read again on each use and throws ReactContextLost once it is gone.
   */
  private val context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  override fun definition() =
    ModuleDefinition {
      Name("HaccpClabelPrinter")
      AsyncFunction("scan") Coroutine { -> scanPrintersOnIo() }
      AsyncFunction("connect") Coroutine { address: String -> connectPrinterOnIo(address) }
      AsyncFunction("disconnect") Coroutine { ->
        closeSocketLocked(this@ClabelPrinterModule)
      }
      AsyncFunction("connectedDevice") Coroutine { ->
        val current = socket ?: return@Coroutine null
        // This check runs outside the mutex. A stale or unverified socket is closed under the lock
        // before returning null, unless a connect that held the lock has verified one meanwhile.
        if (verified && current.isConnected) mapOf(
          "address" to current.remoteDevice.address,
          "name" to (current.remoteDevice.name ?: "Clabel"),
          "paired" to (current.remoteDevice.bondState == BluetoothDevice.BOND_BONDED),
        ) else {
          operations.withLock { if (!verified || socket?.isConnected != true) closeSocket() }
          null
        }
      }
      AsyncFunction("printLabel") Coroutine {
        fields: Map<String, String>,
        width: Int,
        height: Int,
        gap: Int,
        ->
        sendLabelOnIo(fields, width, height, gap)
      }
      // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context that is
      // not an Activity.
      AsyncFunction("openSettings") {
        context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      OnDestroy {
        // The flag is set before the socket is closed, so a connect() that fails or returns
        // because of the close already sees destroyed.
        destroyed = true
        closeSocket()
      }
    }

  @SuppressLint("MissingPermission")
  private fun adapter(scan: Boolean = false): BluetoothAdapter {
    if (destroyed) throw IllegalStateException("Modulo stampante chiuso.")
    val required = when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
        if (scan) listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT) else listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
      scan -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
      else -> emptyList()
    }
    required.forEach {
      if (context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED)
        throw IllegalArgumentException("Consenti i permessi Bluetooth nelle impostazioni di HACCP Now.")
    }
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val adapter = manager.adapter ?: throw IllegalArgumentException("Bluetooth non disponibile su questo telefono.")
    if (!adapter.isEnabled) throw IllegalStateException("Attiva il Bluetooth del telefono e riprova.")
    return adapter
  }

  /**
   * This is the same map shape that connectedDevice returns; an unnamed device is reported as
   * "Clabel".
   */
  internal fun deviceMap(device: BluetoothDevice) =
    mapOf("address" to device.address, "name" to (device.name ?: "Clabel"), "paired" to (device.bondState == BluetoothDevice.BOND_BONDED))
  /**
   * A null name becomes the empty string, so unnamed devices never match.
   */
  private fun isClabel(device: BluetoothDevice) = supportedModel.containsMatchIn(device.name ?: "")
  /**
   * Case, dashes and spaces are removed before matching. For example, "clabel ct-221 d" becomes
   * "CLABELCT221D" and gives CT221D. B is tested first, so text that contains both models gives
   * CT221B.
   */
  private fun printerModel(value: String): String? {
    val compact = value.uppercase(Locale.ROOT).replace("-", "").replace(" ", "")
    return when {
      compact.contains("CT221B") -> "CT221B"
      compact.contains("CT221D") -> "CT221D"
      else -> null
    }
  }

  @SuppressLint("MissingPermission")
  internal fun scanPrinters(): List<Map<String, Any?>> {
    val adapter = adapter(true)
    val found = linkedMapOf<String, Map<String, Any?>>()
    fun add(device: BluetoothDevice?) {
      if (device == null || !isClabel(device)) return
      synchronized(found) { found[device.address] = deviceMap(device) }
    }
    // Bonded devices are added first, so a list can still be returned when discovery will not
    // start.
    adapter.bondedDevices.forEach(::add)
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(receiverContext: Context, intent: Intent) {
        if (intent.action == BluetoothDevice.ACTION_FOUND || intent.action == BluetoothDevice.ACTION_NAME_CHANGED) {
          val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
          else @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
          add(device)
        }
      }
    }
    val filter = IntentFilter().apply {
      addAction(BluetoothDevice.ACTION_FOUND)
      addAction(BluetoothDevice.ACTION_NAME_CHANGED)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    else @Suppress("DEPRECATION") context.registerReceiver(receiver, filter)
    try {
      adapter.cancelDiscovery()
      // If discovery fails to start, any bonded matches are returned at once; the call throws only
      // when nothing was found.
      if (!adapter.startDiscovery()) {
        if (found.isEmpty())
          throw IllegalStateException("Ricerca non avviata. Associa la Clabel nelle impostazioni Bluetooth e riprova.")
      } else {
        // Let discovery collect nearby printers before returning.
        Thread.sleep(8000)
      }
    } finally {
      // This always runs, so discovery is stopped and the receiver is unregistered even after a
      // throw or an interrupted sleep.
      adapter.cancelDiscovery()
      context.unregisterReceiver(receiver)
    }
    return synchronized(found) { found.values.toList() }
  }

  @SuppressLint("MissingPermission")
  internal fun connectPrinter(address: String): Map<String, Any?> {
    if (!BluetoothAdapter.checkBluetoothAddress(address)) throw IllegalArgumentException("Indirizzo Bluetooth non valido.")
    val adapter = adapter()
    adapter.cancelDiscovery()
    val device = adapter.getRemoteDevice(address)
    if (!isClabel(device)) throw IllegalArgumentException("Seleziona una Clabel CT221B o CT221D Bluetooth. Altri modelli non sono supportati.")
    closeSocket()
    val sockets = mutableListOf<() -> BluetoothSocket>()
    // The factories are lambdas, so the second socket is created only after the first attempt
    // fails.
    sockets += { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) }
    if (device.bondState == BluetoothDevice.BOND_BONDED)
      sockets += { device.createRfcommSocketToServiceRecord(SPP_UUID) }

    for (factory in sockets) {
      val candidate = factory()
      val watchdog = Executors.newSingleThreadScheduledExecutor()
      // After 12 seconds the candidate is closed, which makes a hung connect() or handshake throw
      // and fall into the catch.
      val guard = watchdog.schedule({
        try { candidate.close() } catch (_: IOException) {}
      }, 12, TimeUnit.SECONDS)
      try {
        this.socket = candidate
        candidate.connect()
        if (destroyed) throw IllegalStateException("Modulo stampante chiuso.")
        Thread.sleep(1000)
        candidate.outputStream.write(Ct221bProtocol.handshake)
        candidate.outputStream.flush()
        val response = readHandshake(candidate)
        if (response.isEmpty()) throw IllegalStateException("La stampante non risponde alla verifica CT221B.")
        // ISO-8859-1 maps every byte to one character, so any reply decodes without error.
        val ascii = String(response, Charsets.ISO_8859_1)
        val expectedModel = printerModel(device.name ?: "")
        // The model from the reply must equal the model from the device name. For example, the
        // name "CT221D" with a reply containing "CT-221D" passes, while a reply naming CT221B
        // fails.
        if (expectedModel == null || printerModel(ascii) != expectedModel)
          throw IllegalStateException("La risposta della stampante non conferma il modello $expectedModel. Usa il PDF.")
        // socket is no longer the candidate when disconnect, destroy or another closeSocket has
        // cleared it during the handshake.
        if (destroyed || socket !== candidate || !candidate.isConnected) throw IllegalStateException("Connessione interrotta.")
        verified = true
        return deviceMap(device)
      } catch (_: Exception) {
        try { candidate.close() } catch (_: IOException) {}
        closeSocket()
      } finally {
        // Cancelling in finally stops the watchdog from closing a socket that has just been
        // verified.
        guard.cancel(true)
        watchdog.shutdownNow()
      }
    }
    throw IOException("Connessione CLabel non riuscita o modello non verificato. Chiudi Clabel Trade, associa la stampante nelle impostazioni Bluetooth e riprova. Puoi sempre esportare il PDF.")
  }

  /**
   * The reply is polled with available() every 20 ms so no read blocks. Polling stops after 2
   * seconds, at 8,192 or more bytes (up to 8,703, since the limit is checked before each read of
   * up to 512 bytes), or after 150 ms of silence once data has arrived. A reply at 300 ms returns
   * at about 450 ms; no reply returns an empty array.
   */
  private fun readHandshake(current: BluetoothSocket): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(512)
    val started = SystemClock.elapsedRealtime()
    var lastData = started
    while (SystemClock.elapsedRealtime() - started < 2_000 && output.size() < 8_192) {
      val available = current.inputStream.available()
      if (available > 0) {
        val count = current.inputStream.read(buffer, 0, minOf(available, buffer.size))
        if (count < 0) throw IOException("Connessione chiusa dalla stampante.")
        output.write(buffer, 0, count)
        lastData = SystemClock.elapsedRealtime()
      } else if (output.size() > 0 && SystemClock.elapsedRealtime() - lastData > 150) break
      else Thread.sleep(20)
    }
    return output.toByteArray()
  }

  internal fun sendLabel(fields: Map<String, String>, width: Int, height: Int, gap: Int) {
    val current = socket ?: throw IllegalStateException("Collega prima una Clabel CT221B o CT221D.")
    if (!verified || !current.isConnected) throw IllegalStateException("Collega prima una Clabel CT221B o CT221D.")
    // The frames are built before the watchdog starts, so rendering time does not count toward the
    // 15 seconds.
    val setup = Ct221bProtocol.setup(width, height, gap)
    val raster = Ct221bProtocol.bitmapFrame(LabelRenderer.render(fields, width, height), width, height)
    val watchdog = Executors.newSingleThreadScheduledExecutor()
    // Close the socket if sending has not finished within 15 seconds.
    val guard = watchdog.schedule({ closeSocket() }, 15, TimeUnit.SECONDS)
    try {
      current.outputStream.write(setup)
      current.outputStream.flush()
      Thread.sleep(60)
      current.outputStream.write(raster)
      current.outputStream.flush()
      Thread.sleep(250)
      // If the watchdog or a disconnect closed the socket during the pauses, the change in socket
      // or verified reports the send as failed.
      if (socket !== current || !verified) throw IllegalStateException("Connessione interrotta durante l'invio.")
    } catch (error: Exception) {
      // The socket is always dropped on failure, so the next print needs a new connect.
      closeSocket()
      throw IOException("Invio interrotto. Controlla la stampante prima di riprovare: l'etichetta potrebbe essere già uscita.", error)
    } finally {
      guard.cancel(true)
      watchdog.shutdownNow()
    }
  }

  /**
   * verified is cleared before the socket is detached, so another thread cannot pair verified with
   * a released socket. Close errors are ignored, and a call when there is no socket only resets
   * the flag.
   */
  internal fun closeSocket() {
    verified = false
    val current = socket
    socket = null
    try { current?.close() } catch (_: IOException) {}
  }

  companion object {
    // Standard Bluetooth Classic Serial Port Profile (SPP) UUID.
    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
  }
}
