package com.obdavia.jiapu.ui.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no PDF writer behind PdfDocument (its native document is never made, so every
 * call says "document is closed"). For the export tests this shadow lets the app's own PDF code
 * run: pages draw onto a small bitmap and the file written is a minimal PDF.
 */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private var pages = 0

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val ctor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        ctor.isAccessible = true
        return ctor.newInstance(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), pageInfo)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) { pages++ }

    @Implementation
    fun writeTo(out: OutputStream) { out.write("%PDF-1.4\n% $pages pages\n%%EOF\n".toByteArray()) }

    @Implementation
    fun close() {}
}
