package expo.modules.clabel

/**
 * Protocollo TSPL della stampante CT221B. Byte puri, nessuna dipendenza Android.
 */
object Ct221bProtocol {

    /** Frame di handshake inviato alla stampante prima dei comandi. */
    val handshake: ByteArray = byteArrayOf(
        0xDD.toByte(), 0x00, 0x05, 0x04, 0x00, 0x00, 0xE5.toByte(), 0xDD.toByte(),
    )

    /**
     * Preambolo testo: taglia di carta, gap fra etichette e reset immagine.
     * Il formato 40×30 con gap 2 mm usa una variante corta del comando SIZE.
     */
    fun setup(widthMm: Int, heightMm: Int, gapMm: Int): ByteArray {
        require(widthMm in 25..50 && heightMm in 25..80 && gapMm in 0..5)
        val size = if (widthMm == 40 && heightMm == 30 && gapMm == 2) {
            "SIZE 40 mm,30 mm\r\n\n"
        } else {
            "SIZE $widthMm mm,$heightMm mm\r\n\r\n"
        }
        val commands = buildString {
            append(size)
            append("GAP $gapMm mm,0 mm\r\n")
            append("DIRECTION 0,0\r\n")
            append("REFERENCE 0,0\r\n")
            append("DENSITY 8\r\n")
            append("OFFSET 0 mm\r\n")
            append("SPEED 3\r\n")
            append("CLS\r\n")
        }
        return commands.toByteArray(Charsets.US_ASCII)
    }

    /**
     * Comando BITMAP con i dati 1-bit seguito da PRINT, in un unico payload.
     * [bitmap] è già impacchettato MSB-first, righe di [widthMm] byte × [heightMm]×8.
     */
    fun bitmapFrame(bitmap: ByteArray, widthMm: Int, heightMm: Int): ByteArray {
        require(widthMm in 25..50 && heightMm in 25..80)
        // One byte holds 8 dots and one mm is 8 dots, so a row is widthMm bytes; for 40×30 that
        // gives 40 bytes × 240 rows = 9600 bytes.
        require(bitmap.size == widthMm * heightMm * 8) { "Dimensioni bitmap non valide" }

        // The raw bitmap bytes follow the final comma directly, and the CRLF in tail ends the data
        // before PRINT.
        val head = "BITMAP 0,0,${widthMm},${heightMm * 8},1,"
            .toByteArray(Charsets.US_ASCII)
        val tail = "\r\nPRINT 1,1\r\n".toByteArray(Charsets.US_ASCII)
        return head + bitmap + tail
    }

    /**
     * Pacca i pixel in bitmap 1-bit: byte MSB-first, righe complete (larghezza
     * multipla di 8). Il bit vale 1 per pixel trasparenti o chiari (luminanza ≥ 160),
     * 0 per i pixel scuri da stampare.
     */
    fun packPixels(pixels: IntArray, width: Int, height: Int): ByteArray {
        // The width must be a multiple of 8 so every row ends on a byte boundary with no padding
        // bits.
        require(width > 0 && width % 8 == 0 && height > 0 && pixels.size == width * height)
        val bytesPerRow = width / 8
        val out = ByteArray(bytesPerRow * height)
        for (y in 0 until height) {
            for (xByte in 0 until bytesPerRow) {
                var b = 0
                for (bit in 0 until 8) {
                    val p = pixels[y * width + xByte * 8 + bit]
                    // The integer weights add up to 1000, so luma stays within 0..255; pure red
                    // (255,0,0) gives 76 and prints as dark.
                    val luma = (((p shr 16) and 0xFF) * 299 +
                        ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
                    val alpha = (p ushr 24) and 0xFF
                    // The leftmost pixel goes to the most significant bit. A pixel with alpha
                    // below 32 is left blank whatever its colour.
                    if (alpha < 32 || luma >= 160) b = b or (0x80 shr bit)
                }
                out[y * bytesPerRow + xByte] = b.toByte()
            }
        }
        return out
    }
}
