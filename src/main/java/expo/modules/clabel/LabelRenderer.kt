package expo.modules.clabel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/**
 * Rasterizza l'etichetta (1 dot = 1 px): titolo in alto, righe di testo sotto e,
 * per le etichette attrezzatura, il QR sul lato destro. Le etichette prodotto
 * riportano preparazione, lotto, operatore ed eventuali scadenza e allergeni.
 *
 * Output: bitmap impacchettata per la CT221B (MSB-first).
 * Il corpo del testo viene ridotto a passi di 2 fino a far stare titolo, righe e
 * zona QR nell'area stampabile; se non basta, la stampa viene rifiutata.
 */
object LabelRenderer {
    fun render(fields: Map<String, String>, widthMm: Int, heightMm: Int): ByteArray {
        require(widthMm in 25..50 && heightMm in 25..80)
        // One dot is one pixel at 8 dots per mm, so a 40 mm width gives 320 px.
        val w = widthMm * 8
        val h = heightMm * 8
        val equipment = fields["kind"] == "equipment"
        // A missing qrRows yields one empty row, so size 1 fails the range check for equipment;
        // other kinds ignore it.
        val qrRows = (fields["qrRows"] ?: "").split('\n')
        val qrSize = qrRows.size
        // La matrice QR deve essere quadrata e composta solo da '0' e '1'.
        require(!equipment || qrSize in 21..45) { "QR non valido." }
        if (equipment) {
            require(qrRows.all { row -> row.length == qrSize && row.all { it == '0' || it == '1' } }) {
                "QR non valido."
            }
        }
        val quietZone = 4
        // The QR plus a 4-module quiet zone on each side fits in 160 px. For 25 modules, 160 / 33
        // = 4 px per cell and qrSpace = 132.
        val qrCell = if (equipment) 160 / (qrSize + quietZone * 2) else 0
        // Sotto 3 px per cella il QR viene rifiutato come troppo denso.
        require(!equipment || qrCell >= 3) { "QR troppo denso per una stampa leggibile." }
        val qrSpace = if (equipment) (qrSize + quietZone * 2) * qrCell else 0
        val padding = 12
        val firstLineWidth = w - padding * 2
        // Lines below the title share the row with the QR, minus an 8 px gap; the title spans the
        // full width.
        val bodyWidth = firstLineWidth - if (equipment) qrSpace + 8 else 0
        val productName = (fields["productName"] ?: "").trim().also {
            require(it.isNotEmpty()) { "Nome prodotto mancante" }
        }
        val bodyLines = if (equipment) {
            listOf(
                productName,
                "Ubicazione: ${(fields["location"] ?: "").ifBlank { "—" }}",
                "Report mese corrente",
                "Scansiona con HACCP Now",
            )
        } else {
            listOf(
                productName,
                "Preparato il: ${fields["preparedDate"] ?: ""}",
                "Lotto: ${fields["lot"] ?: ""}",
                "Operatore: ${fields["operator"] ?: ""}",
            ) +
                listOfNotNull(fields["expiryDate"]?.takeIf { it.isNotBlank() }?.let { "Scadenza: $it" }) +
                listOfNotNull(fields["allergens"]?.takeIf { !equipment && it.isNotBlank() }?.let { "Allergeni: $it" })
        }
        // Righe oltre 400 caratteri o con caratteri NUL vengono rifiutate.
        require(bodyLines.all { it.length <= 400 && '\u0000' !in it }) { "Testo etichetta troppo lungo" }
        // Sizes 22, 20, 18 and 16 are tried in turn, with the title 6 larger. The result is the
        // layout list for the first size that fits.
        val fittedLayouts = (22 downTo 16 step 2).firstNotNullOfOrNull { size ->
            // Layout ricostruiti a ogni dimensione provata; il primo che entra viene usato.
            val layouts = bodyLines.mapIndexed { index, text ->
                val paint = TextPaint().apply {
                    color = Color.BLACK
                    // Without anti-aliasing every pixel is pure black or white before the
                    // luminance-160 threshold.
                    isAntiAlias = false
                    textSize = if (index == 0) size.toFloat() + 6f else size.toFloat()
                    typeface = if (index == 0 || index == 2) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                }
                StaticLayout.Builder.obtain(
                    text, 0, text.length, paint,
                    if (index == 0) firstLineWidth else bodyWidth,
                )
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setIncludePad(false)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                    .build()
            }
            val header = layouts.first().height + 6
            // There are 6 px gaps between the body lines. Body and QR stand side by side, so only
            // the taller of the two counts against the height left after padding.
            val body = layouts.drop(1).sumOf { it.height } + (bodyLines.size - 2) * 6
            layouts.takeIf { header + maxOf(body, qrSpace) <= h - padding * 2 }
        } ?: throw IllegalArgumentException("Testi troppo lunghi per questo formato. Scegli un'etichetta più alta o esporta il PDF.")

        // ARGB_8888 yields the ARGB ints whose alpha and RGB packPixels reads.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            // The opaque white background packs to 1 bits, as does the unpainted quiet zone.
            canvas.drawColor(Color.WHITE)
            var y = padding.toFloat()
            for (layout in fittedLayouts) {
                canvas.save(); canvas.translate(padding.toFloat(), y); layout.draw(canvas); canvas.restore()
                y += layout.height + 6
            }

            val qrX = w - padding - qrSpace
            // The QR starts level with the first body line, just below the title.
            val qrY = padding + fittedLayouts.first().height + 6
            val paint = Paint().apply { color = Color.BLACK; isAntiAlias = false }
            // For non-equipment labels the loop runs zero times.
            for (row in 0 until if (equipment) qrSize else 0) {
                for (col in 0 until qrSize) {
                    if (qrRows[row][col] == '1') {
                        val left = qrX + (col + quietZone) * qrCell
                        val top = qrY + (row + quietZone) * qrCell
                        canvas.drawRect(
                            left.toFloat(), top.toFloat(),
                            (left + qrCell).toFloat(), (top + qrCell).toFloat(), paint,
                        )
                    }
                }
            }
            val pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
            return Ct221bProtocol.packPixels(pixels, w, h)
        } finally {
            // The native pixel memory is freed even if drawing or packing throws.
            bitmap.recycle()
        }
    }
}
