/*
 * Builds a three-page PDF with PDFBox, imports it through the overflow entry and checks that the
 * chosen page becomes one image item. A second test checks that answering with a file that is not
 * a PDF adds nothing.
 */
package com.rallalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.awt.Color;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;

public class PdfImportTest extends AppTest {
    @Test
    public void importsTheChosenPageAsAnImage() throws Exception {
        File file = new File(activity.getCacheDir(), "three.pdf");
        try (PDDocument pdf = new PDDocument()) {
            // Page sizes are in points, and each page is filled with one colour, so the imported
            // page can be told apart by a pixel.
            float[][] sizes = {{595, 842}, {612, 792}, {300, 200}};
            Color[] colours = {Color.RED, Color.GREEN, Color.BLUE};
            for (int i = 0; i < 3; i++) {
                PDPage page = new PDPage(new PDRectangle(sizes[i][0], sizes[i][1]));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.setNonStrokingColor(colours[i]);
                    content.addRect(0, 0, sizes[i][0], sizes[i][1]);
                    content.fill();
                }
            }
            pdf.save(file);
        }
        menu(R.string.text_016);
        answer(Uri.fromFile(file));
        // The page list numbers pages from 1, so choice 1 is the second page, at 612×792 pt.
        assertEquals("Page 3", shadowOf(dialog()).getItems()[2].toString());
        choose(1);
        MainActivity.Item item = selected();
        // The page comes in 200 mm wide, with a height of 200 × 792 / 612 ≈ 258.8 mm. Its bitmap
        // is rendered at twice its point size, 1224×1584 px.
        assertEquals(200, item.w, .01);
        assertEquals(258.8, item.h, .05);
        assertEquals(1224, item.bitmap.getWidth());
        assertEquals(1584, item.bitmap.getHeight());
        assertColour(0xff00ff00, item.bitmap.getPixel(600, 800));
    }

    @Test
    public void aFileThatIsNotAPdfAddsNothing() throws Exception {
        menu(R.string.text_016);
        // A PNG answer fails to open as a PDF and gives the text_135 toast.
        answer(image(10, 10, 0xff000000));
        assertEquals(text(R.string.text_135), toast());
        assertTrue(items().isEmpty());
    }
}
