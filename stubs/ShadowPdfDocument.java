/*
 * Stand-in for the host's PDF writer. Under Robolectric android.graphics.pdf.PdfDocument has no
 * native side, so this shadow lets each page's canvas draw, in points, into a bitmap at twice the
 * page's point size, keeps the finished pages, and writes them with Apache PDFBox as a real PDF with
 * one page per finished page at its point size. PrintedPdfDocument wraps a PdfDocument, so printing
 * goes through it too.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** Pixels per point of a page's bitmap: 144 dpi, which keeps text and images readable. */
    private static final float SCALE = 2f;
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private Bitmap current;
    @RealObject private PdfDocument real;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Bitmap.createBitmap(Math.round(info.getPageWidth() * SCALE), Math.round(info.getPageHeight() * SCALE), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(current);
        canvas.scale(SCALE, SCALE);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page.getInfo());
        bitmaps.add(current);
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages.size(); i++) {
                PdfDocument.PageInfo info = pages.get(i);
                PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(LosslessFactory.createFromImage(document, image(bitmaps.get(i), BufferedImage.TYPE_INT_RGB)), 0, 0, info.getPageWidth(), info.getPageHeight());
                }
            }
            document.save(out);
        }
    }

    /** Copies a bitmap's pixels into an image of the given type, for PDFBox. */
    static BufferedImage image(Bitmap bitmap, int type) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, type);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return image;
    }

    @Implementation
    protected void close() {
        ReflectionHelpers.<CloseGuard>getField(real, "mCloseGuard").close();
        pages.clear();
        bitmaps.clear();
    }
}
