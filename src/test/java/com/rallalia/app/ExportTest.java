package com.rallalia.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;

public class ExportTest extends AppTest {
    private static final int RED = 0xffdd2222, BLUE = 0xff2244dd;

    /** A 2×1 grid of A4 tiles; a red image in page 1's left tile and a blue one in page 2's right tile. */
    private void twoPagesOnTiles() throws Exception {
        grid(2, 1);
        add(400, 300, RED);
        menu(R.string.text_010);
        add(400, 300, BLUE);
        itemMenu(3);
        form("300", "100");
    }

    /** Checks a 4-page PDF of A4 tiles: red only on page 1's left tile, blue only on page 2's right tile. */
    static void assertTiles(File file, int height) throws Exception {
        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(4, pdf.getNumberOfPages());
            assertEquals(595, pdf.getPage(0).getMediaBox().getWidth(), .5);
            assertEquals(height, pdf.getPage(0).getMediaBox().getHeight(), .5);
            PDFRenderer renderer = new PDFRenderer(pdf);
            int[] expected = {RED, 0xffffffff, 0xffffffff, BLUE};
            // Page 1's image covers 5..105 mm across, page 2's covers 300..400 mm, which is 90..190 mm in its tile.
            float[] centreMm = {55, 55, 140, 140};
            for (int page = 0; page < 4; page++) {
                BufferedImage image = renderer.renderImage(page);
                int rgb = image.getRGB(Math.round(centreMm[page] * 72 / 25.4f), Math.round(page % 2 == 0 ? 40 * 72 / 25.4f : 130 * 72 / 25.4f));
                assertColour(expected[page], rgb);
            }
        }
    }

    @Test
    public void pdfHasOnePagePerTileOfEveryPage() throws Exception {
        twoPagesOnTiles();
        File file = new File(activity.getCacheDir(), "sheet.pdf");
        menu(R.string.text_019);
        choose(0);
        answer(Uri.fromFile(file));
        assertEquals(text(R.string.text_142), toast());
        assertTiles(file, 842);
    }

    @Test
    public void imagesWriteTheCurrentPageAtTheChosenDpi() throws Exception {
        add(400, 300, RED);
        for (int format = 1; format <= 3; format++) {
            File file = new File(activity.getCacheDir(), "sheet" + format);
            menu(R.string.text_019);
            choose(format);
            answer(Uri.fromFile(file));
            Bitmap image = BitmapFactory.decodeFile(file.getPath());
            assertEquals(2480, image.getWidth());
            assertEquals(3508, image.getHeight());
            assertColour(RED, image.getPixel(600, 600));
            assertColour(0xffffffff, image.getPixel(2000, 3000));
        }
        // A 10×10 grid of A4 tiles is too large a bitmap at 300 dpi: the export fails, the app stays.
        grid(10, 10);
        menu(R.string.text_019);
        choose(1);
        answer(Uri.fromFile(new File(activity.getCacheDir(), "grid.png")));
        assertEquals(text(R.string.text_143), toast());
    }

    @Test
    public void printWritesOnePagePerTile() throws Exception {
        twoPagesOnTiles();
        File file = new File("target/print", text(R.string.app_name) + ".pdf");
        file.delete();
        tool(3);
        // PrintedPdfDocument truncates the tile's points, so 297 mm gives 841 pt here.
        assertTiles(file, 841);
    }

    @Test
    public void printRefusesAnEmptySheet() {
        tool(3);
        assertEquals(text(R.string.text_144), toast());
    }
}
