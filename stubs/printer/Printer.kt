// Stand-in for a Clabel printer (a device, not to be had here), on the far end of the sockets that
// the module connects under Robolectric. It answers the handshake with its model, reads the TSPL it
// is sent and, for each BITMAP ... PRINT, keeps the label and writes it as a PNG. Everything it
// reports comes from the bytes it received.
package expo.modules.clabel.printer

import android.bluetooth.BluetoothSocket
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothSocket

/** [answers] is what it sends back to the handshake (null: it stays silent). */
class Printer(
  val name: String,
  val address: String,
  val bonded: Boolean,
  val answers: String?,
  private val output: File? = null,
) {
  /** A printed label: rows of [widthBytes] bytes, bit 1 white and 0 black. */
  class Label(val widthBytes: Int, val heightDots: Int, val bits: ByteArray) {
    fun isDark(x: Int, y: Int) = bits[y * widthBytes + x / 8].toInt() and (0x80 shr (x % 8)) == 0
  }

  val received = ByteArrayOutputStream()
  val labels = mutableListOf<Label>()
  @Volatile var connected = false
  private var bitmap: Label? = null

  private fun serve(socket: BluetoothSocket, fromPhone: InputStream, toPhone: OutputStream) {
    connected = true
    var done = 0
    val buffer = ByteArray(4096)
    while (true) {
      val open = socket.isConnected
      val available = fromPhone.available()
      if (available == 0) {
        if (!open) break
        Thread.sleep(5)
        continue
      }
      val count = fromPhone.read(buffer, 0, minOf(available, buffer.size))
      received.write(buffer, 0, count)
      done = consume(received.toByteArray(), done, toPhone)
    }
    connected = false
    println("  [$name] connessione chiusa")
  }

  /** Handles each whole command from [start] on and returns where the unread bytes begin. */
  private fun consume(bytes: ByteArray, start: Int, toPhone: OutputStream): Int {
    var at = start
    while (at < bytes.size) {
      if (bytes[at] == 0xDD.toByte()) {
        // The handshake frame: 8 bytes, 0xDD first and last.
        if (bytes.size - at < 8) return at
        answers?.let { toPhone.write(it.toByteArray(Charsets.ISO_8859_1)); toPhone.flush() }
        at += 8
        continue
      }
      if (String(bytes, at, minOf(7, bytes.size - at), Charsets.ISO_8859_1) == "BITMAP ") {
        // BITMAP x,y,width in bytes,height in dots,mode, then the raw rows.
        var dataStart = at
        repeat(5) { dataStart = bytes.indexOf(',', dataStart) + 1; if (dataStart == 0) return at }
        val (_, _, widthBytes, heightDots) = String(bytes, at + 7, dataStart - at - 8, Charsets.ISO_8859_1)
          .split(',').map { it.trim().toInt() }
        val end = dataStart + widthBytes * heightDots
        if (end > bytes.size) return at
        bitmap = Label(widthBytes, heightDots, bytes.copyOfRange(dataStart, end))
        at = end
        continue
      }
      val lineEnd = bytes.indexOf('\n', at)
      if (lineEnd < 0) return at
      val line = String(bytes, at, lineEnd - at, Charsets.ISO_8859_1).trim()
      at = lineEnd + 1
      when {
        line.startsWith("SIZE ") || line.startsWith("GAP ") -> println("  [$name] $line")
        line.startsWith("PRINT") -> bitmap?.let(::eject)
      }
    }
    return at
  }

  private fun ByteArray.indexOf(char: Char, from: Int) =
    (from until size).firstOrNull { this[it] == char.code.toByte() } ?: -1

  private fun eject(label: Label) {
    labels += label
    val file = output?.let { File(it, "${address.replace(":", "")}-${labels.size}.png") } ?: return
    val image = BufferedImage(label.widthBytes * 8, label.heightDots, BufferedImage.TYPE_BYTE_BINARY)
    for (y in 0 until label.heightDots) for (x in 0 until label.widthBytes * 8)
      image.setRGB(x, y, if (label.isDark(x, y)) 0x000000 else 0xFFFFFF)
    file.parentFile.mkdirs()
    ImageIO.write(image, "png", file)
    println("  [$name] etichetta ${label.widthBytes * 8}x${label.heightDots} punti stampata: $file")
  }

  companion object {
    /** The printers in range, by Bluetooth address. */
    val nearby = mutableMapOf<String, Printer>()
  }

  /** Hands each socket that the module connects to the printer at its address. */
  @Implements(BluetoothSocket::class)
  class Socket : ShadowBluetoothSocket() {
    @RealObject private lateinit var socket: BluetoothSocket

    @Implementation
    override fun connect() {
      val printer = nearby[socket.remoteDevice?.address] ?: throw IOException("No printer answers at this address.")
      super.connect()
      // A pipe that holds a whole label: the shadow's own is 1 KB, and a writer waiting on it is woken
      // only once a second.
      val fromPhone = PipedInputStream(1 shl 16)
      setOutputStream(PipedOutputStream(fromPhone))
      thread(isDaemon = true, name = printer.name) { printer.serve(socket, fromPhone, inputStreamFeeder) }
    }
  }
}
