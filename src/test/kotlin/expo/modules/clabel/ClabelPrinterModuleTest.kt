package expo.modules.clabel

import android.Manifest
import android.provider.Settings
import expo.modules.clabel.example.Phone
import expo.modules.clabel.printer.Printer
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job through the module's functions, called by name as JavaScript does, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Printer.Socket::class])
class ClabelPrinterModuleTest {
  /**
   * ct221b is bonded, so the adapter lists it. ct221d is not, so it appears only through the
   * ACTION_FOUND broadcast that Phone sends once discovery is running.
   */
  private val ct221b = Printer("Clabel CT221B", "DC:0D:30:22:1B:01", true, "CLABEL CT221B V1.2")
  private val ct221d = Printer("CT-221D", "DC:0D:30:22:1D:02", false, "ct-221 d")
  private lateinit var phone: Phone
  private lateinit var host: ModuleHost

  private fun start(vararg printers: Printer) {
    phone = Phone(printers.toList())
    host = phone.load()
  }

  private fun call(function: String, vararg args: Any?) = phone.call(host, function, *args)

  /**
   * Phone.call rethrows the cause of the ExecutionException, so this returns the module's own
   * message, not a wrapper's.
   */
  private fun failure(function: String, vararg args: Any?) =
    assertThrows(Exception::class.java) { call(function, *args) }.message

  /**
   * Printers work on daemon threads, so this polls up to 200 times 10 ms (about two seconds); the
   * final assert fails if the condition never comes true.
   */
  private fun await(condition: () -> Boolean) {
    repeat(200) { if (!condition()) Thread.sleep(10) }
    assertTrue(condition())
  }

  private fun connected(printer: Printer): Map<String, Any?> {
    start(printer)
    return call("connect", printer.address) as Map<String, Any?>
  }

  /**
   * The device map that the module returns; "paired" follows the printer's bonded flag.
   */
  private fun map(printer: Printer) = mapOf("address" to printer.address, "name" to printer.name, "paired" to printer.bonded)

  @Test
  fun scanFindsBondedAndDiscoveredPrintersOnly() {
    // The speaker is bonded but is not a Clabel and answers nothing, so it must be left out; the
    // bonded printer comes before the discovered one.
    start(ct221b, ct221d, Printer("JBL Flip 5", "F4:4E:FD:10:20:30", true, null))
    assertEquals(listOf(map(ct221b), map(ct221d)), call("scan"))
  }

  @Test
  fun connectSendsTheHandshakeAndReturnsTheDevice() {
    assertEquals(map(ct221d), connected(ct221d))
    // The handshake frame is 8 bytes, so the check waits until at least that much has arrived
    // before comparing.
    await { ct221d.received.size() >= 8 }
    assertArrayEquals(Ct221bProtocol.handshake, ct221d.received.toByteArray())
  }

  @Test
  fun connectedDeviceUntilDisconnect() {
    connected(ct221b)
    assertEquals(map(ct221b), call("connectedDevice"))
    call("disconnect")
    assertNull(call("connectedDevice"))
    await { !ct221b.connected }
    // Asked while a connect waits for the handshake: null, and the connect's socket stays open.
    val connecting = host.call("connect", ct221b.address)
    await { ct221b.connected }
    assertNull(call("connectedDevice"))
    assertEquals(map(ct221b), connecting.get())
    assertEquals(map(ct221b), call("connectedDevice"))
  }

  @Test
  fun printLabelSendsSetupAndTheProductLabel() {
    connected(ct221b)
    val fields = mapOf("productName" to "Lasagne", "preparedDate" to "16/12/2026", "lot" to "L1", "operator" to "Giulia")
    // Sizes go in as Double, as JavaScript passes them, and the function stub turns them into Int.
    call("printLabel", fields, 40.0, 30.0, 2.0)
    await { ct221b.labels.size == 1 }
    val label = ct221b.labels[0]
    // 40 mm gives 40 bytes, which is 320 dots, and 30 mm gives 240 dots: 8 dots per mm in both
    // directions.
    assertEquals(40 to 240, label.widthBytes to label.heightDots)
    // The first 8 bytes are the handshake from connect.
    val sent = ct221b.received.toByteArray().drop(8).toByteArray()
    assertArrayEquals(Ct221bProtocol.setup(40, 30, 2) + Ct221bProtocol.bitmapFrame(label.bits, 40, 30), sent)
    // The text must darken the top-left area (x 12 to 99, y 12 to 39), and the bottom quarter
    // (rows 180 to 239) must stay blank.
    assertTrue((12 until 40).any { y -> (12 until 100).any { x -> label.isDark(x, y) } })
    assertFalse((180 until 240).any { y -> (0 until 320).any { x -> label.isDark(x, y) } })
  }

  @Test
  fun printLabelDrawsTheEquipmentQr() {
    connected(ct221b)
    val rows = List(21) { r -> String(CharArray(21) { c -> if (r == 0 || (r * 7 + c * 3) % 5 == 0) '1' else '0' }) }
    // Sizes are passed as Int here; the conversion takes any Number.
    call("printLabel", mapOf("kind" to "equipment", "productName" to "Frigo", "location" to "Cucina", "qrRows" to rows.joinToString("\n")), 50, 40, 2)
    await { ct221b.labels.size == 1 }
    val label = ct221b.labels[0]
    // 160 px hold 21 modules and two 4-module quiet zones: 5 px a module, 145 px in all.
    val left = 400 - 12 - 145 + 4 * 5
    // Row 0 of the pattern is all '1', so the first dark row within the 105-dot span (21 × 5) is
    // the top of module row 0.
    val top = (0 until 320).first { y -> (left until left + 105).any { x -> label.isDark(x, y) } }
    for (r in 0 until 21) for (c in 0 until 21)
      // Each module is sampled at its centre (+2 of 5 dots), so rounding at its edges can't change
      // the result.
      assertEquals("module $r,$c", rows[r][c] == '1', label.isDark(left + c * 5 + 2, top + r * 5 + 2))
  }

  @Test
  fun openSettingsStartsBluetoothSettings() {
    start()
    call("openSettings")
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(phone.app).nextStartedActivity.action)
  }

  @Test
  fun onDestroyClosesTheSocketAndLaterCallsFail() {
    connected(ct221b)
    // OnDestroy runs synchronously, and the socket closes on the printer's thread afterwards.
    host.destroy()
    await { !ct221b.connected }
    assertNull(call("connectedDevice"))
    assertEquals("Modulo stampante chiuso.", failure("connect", ct221b.address))
  }

  @Test
  fun bluetoothMustBeAllowedAndOn() {
    start(ct221b)
    // Denying only BLUETOOTH_SCAN is enough to make both scan and connect fail.
    shadowOf(phone.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
    assertEquals("Consenti i permessi Bluetooth nelle impostazioni di HACCP Now.", failure("scan"))
    assertEquals("Consenti i permessi Bluetooth nelle impostazioni di HACCP Now.", failure("connect", ct221b.address))
    shadowOf(phone.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
    shadowOf(phone.adapter).setEnabled(false)
    assertEquals("Attiva il Bluetooth del telefono e riprova.", failure("connect", ct221b.address))
  }

  @Test
  fun connectRefusesWhatIsNotAVerifiedCt221() {
    val other = Printer("CT221D Magazzino", "00:1A:7D:DA:71:13", true, "CT221B")
    // The second printer's name does not match, so it is refused by name. The first has a matching
    // name, but its answer to the handshake is not accepted.
    start(other, Printer("Stampante ufficio", "00:1A:7D:DA:71:14", true, "CT221B"))
    // An incomplete address is rejected as invalid.
    assertEquals("Indirizzo Bluetooth non valido.", failure("connect", "DC:0D:30"))
    assertEquals(
      "Seleziona una Clabel CT221B o CT221D Bluetooth. Altri modelli non sono supportati.",
      failure("connect", "00:1A:7D:DA:71:14"),
    )
    assertTrue(failure("connect", other.address)!!.startsWith("Connessione CLabel non riuscita o modello non verificato."))
    // A failed connect leaves no device connected.
    assertNull(call("connectedDevice"))
  }

  @Test
  fun printLabelRefusesBadInput() {
    start(ct221b)
    assertEquals("Collega prima una Clabel CT221B o CT221D.", failure("printLabel", mapOf("productName" to "A"), 40, 30, 2))
    call("connect", ct221b.address)
    assertEquals("Nome prodotto mancante", failure("printLabel", mapOf("lot" to "L1"), 40, 30, 2))
    // 401 characters are refused.
    assertEquals("Testo etichetta troppo lungo", failure("printLabel", mapOf("productName" to "A".repeat(401)), 40, 30, 2))
    assertEquals(
      "Testi troppo lunghi per questo formato. Scegli un'etichetta più alta o esporta il PDF.",
      failure("printLabel", mapOf("productName" to "Lasagne ".repeat(40)), 25, 25, 2),
    )
    val qr = List(21) { "0".repeat(21) }
    // Three bad QR inputs: only 20 rows, a 20-character row, and a row containing '2'.
    for (rows in listOf(qr.drop(1), qr.take(20) + "0".repeat(20), qr.take(20) + "2".repeat(21)))
      assertEquals("QR non valido.", failure("printLabel", mapOf("kind" to "equipment", "productName" to "F", "qrRows" to rows.joinToString("\n")), 50, 40, 2))
    // A width of 51 is refused; the setup test below refuses a width of 24 in the same way.
    assertThrows(IllegalArgumentException::class.java) { call("printLabel", mapOf("productName" to "A"), 51, 30, 2) }
    // None of the refusals above drops the connection.
    assertEquals(map(ct221b), call("connectedDevice"))
  }

  @Test
  fun setupUsesTheShortSizeLineFor40x30WithGap2() {
    assertTrue(String(Ct221bProtocol.setup(40, 30, 2)).startsWith("SIZE 40 mm,30 mm\r\n\nGAP 2 mm,0 mm\r\n"))
    assertTrue(String(Ct221bProtocol.setup(40, 30, 3)).startsWith("SIZE 40 mm,30 mm\r\n\r\nGAP 3 mm,0 mm\r\n"))
    for ((w, h, gap) in listOf(Triple(24, 30, 2), Triple(40, 81, 2), Triple(40, 30, 6)))
      assertThrows(IllegalArgumentException::class.java) { Ct221bProtocol.setup(w, h, gap) }
    // A 40 × 30 mm frame needs 40 × 240 = 9600 bytes, so 9599 is one short.
    assertThrows(IllegalArgumentException::class.java) { Ct221bProtocol.bitmapFrame(ByteArray(9599), 40, 30) }
  }

  @Test
  fun packPixelsPrintsDarkOpaquePixelsMsbFirst() {
    val white = 0xFFFFFFFF.toInt()
    // Luma 159 and pure red print; luma 160 and a black pixel with alpha 31 stay blank.
    val pixels = intArrayOf(0xFF9F9F9F.toInt(), 0xFFFF0000.toInt(), 0xFFA0A0A0.toInt(), 0x1F000000, white, white, white, white)
    // Dark pixels become 0 bits and are packed MSB first, so the two printing pixels followed by
    // six blank ones give 0b00111111 = 0x3F.
    assertArrayEquals(byteArrayOf(0x3F), Ct221bProtocol.packPixels(pixels, 8, 1))
    // A row of 12 pixels is refused.
    assertThrows(IllegalArgumentException::class.java) { Ct221bProtocol.packPixels(IntArray(12), 12, 1) }
  }
}
