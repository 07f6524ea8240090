/*
 * STAND-IN for Android's PdfDocument under Robolectric (README: "Stand-ins"). Robolectric has no
 * support for it (its startPage throws "document is closed!"), so this shadow, registered for every
 * run in robolectric.properties, draws each page on a white bitmap with Robolectric's native
 * graphics (2 px a point) and writes a plain PDF: one deflated RGB image a page.
 */
package store.tastyplay.tournamentdesk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class PdfDocumentShadow {
    private class Done(val info: PdfDocument.PageInfo, val width: Int, val height: Int, val deflated: ByteArray)

    private val pages = mutableListOf<Done>()
    private var bitmap: Bitmap? = null

    /** Skips the native document. */
    @Implementation
    protected fun __constructor__() {}

    /**
     * Android throws IllegalStateException when a page is still open or the document is closed;
     * this stub opens the new page anyway and silently drops the unfinished one.
     */
    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val drawn = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        drawn.eraseColor(Color.WHITE)
        bitmap = drawn
        val canvas = Canvas(drawn).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    /**
     * Only whether some page is open is checked; Android also throws when the page given is not
     * the current one or is already finished.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val drawn = checkNotNull(bitmap) { "no page is open" }
        bitmap = null
        val pixels = IntArray(drawn.width * drawn.height)
        drawn.getPixels(pixels, 0, drawn.width, 0, 0, drawn.width, drawn.height)
        val deflated = ByteArrayOutputStream()
        DeflaterOutputStream(deflated).use { out ->
            val rgb = ByteArray(pixels.size * 3)
            pixels.forEachIndexed { i, p -> rgb[i * 3] = (p shr 16).toByte(); rgb[i * 3 + 1] = (p shr 8).toByte(); rgb[i * 3 + 2] = p.toByte() }
            out.write(rgb)
        }
        pages += Done(page.info, drawn.width, drawn.height, deflated.toByteArray())
        ReflectionHelpers.callInstanceMethod<Any>(page, "finish")
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.info }

    /** Catalog, page tree, then per page: the page, its content stream and its image; then the xref. */
    @Implementation
    protected fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray())
            if (stream != null) { pdf.write("stream\n".toByteArray()); pdf.write(stream); pdf.write("\nendstream\n".toByteArray()) }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] /Count ${pages.size} >>")
        pages.forEachIndexed { i, page ->
            val w = page.info.pageWidth; val h = page.info.pageHeight; val first = 3 + i * 3
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${first + 2} 0 R >> >> /Contents ${first + 1} 0 R >>")
            val content = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
            obj("<< /Length ${content.size} >>", content)
            obj("<< /Type /XObject /Subtype /Image /Width ${page.width} /Height ${page.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${page.deflated.size} >>", page.deflated)
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    /**
     * Android throws here while a page is open and makes later calls throw; this stub only drops
     * the open page, and writeTo still writes every finished page.
     */
    @Implementation
    protected fun close() {
        bitmap = null
    }

    private companion object {
        const val SCALE = 2
    }
}
