/*
 * Works each entry of an item's menu by its index: duplicate, layer order, position, turns and
 * flips, size, background, lock and filters. Each test adds an image, which lands 100 mm wide at x
 * 5 mm. It then opens the menu through the item's tab and picks an entry. Finally it checks the
 * item's millimetre geometry, its bitmap pixels or the latest toast.
 */
package com.rallalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

public class ItemMenuTest extends AppTest {
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    /** Adds a 200×100 px image, red on the left half and blue on the right. */
    private void addSplit() throws Exception {
        // Left half red and right half blue, so each turn or flip can be read from where one
        // pixel's colour ends up.
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(RED);
        for (int x = 100; x < 200; x++) for (int y = 0; y < 100; y++) b.setPixel(x, y, BLUE);
        menu(R.string.text_015);
        answer(file(b));
    }

    @Test
    public void duplicatesMovesLayersAndDeletes() throws Exception {
        add(400, 200, RED);
        MainActivity.Item first = selected();
        // Entry 1 adds a copy 5 mm to the right that shares the same bitmap object and becomes the
        // selection.
        itemMenu(1);
        MainActivity.Item copy = selected();
        assertEquals(2, items().size());
        assertEquals(10, copy.x, .01);
        assertSame(first.bitmap, copy.bitmap);
        // Entry 5 moves the copy to index 0 of the list, and entry 4 brings it back to index 1.
        itemMenu(5);
        assertSame(copy, items().get(0));
        itemMenu(4);
        assertSame(copy, items().get(1));
        itemMenu(3);
        // Out-of-range positions are clamped onto the A4 paper: x −20 becomes 0, and y 500 becomes
        // 297 − 50 = 247 mm.
        form("-20", "500");
        assertEquals(0, copy.x, .01);
        assertEquals(247, copy.y, .01);
        // A tap at 50,260 mm falls inside the copy, which now spans 0–100 × 247–297 mm.
        touch(50, 260, 50, 260);
        itemMenu(3);
        // A non-number is refused with the text_070 toast.
        form("x", "1");
        assertEquals(text(R.string.text_070), toast());
        tab();
        // The item menu's neutral button deletes the selected copy, leaving the first item.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, items().size());
        assertSame(first, items().get(0));
    }

    @Test
    public void rotatesAndFlipsThePixels() throws Exception {
        addSplit();
        // Entry 9 mirrors left and right, so pixel 10,50 turns blue. Entry 6 turns a quarter,
        // making the bitmap 100 px wide and the item 50×100 mm.
        itemMenu(9);
        assertEquals(BLUE, selected().bitmap.getPixel(10, 50));
        itemMenu(6);
        Bitmap b = selected().bitmap;
        assertEquals(100, b.getWidth());
        assertEquals(50, selected().w, .01);
        assertEquals(100, selected().h, .01);
        assertEquals(RED, b.getPixel(50, 10));
        // Entry 10 swaps the top and bottom colours. Entry 8 swaps them back but keeps the 50 mm
        // width, so it is not a quarter turn.
        itemMenu(10);
        assertEquals(BLUE, selected().bitmap.getPixel(50, 10));
        itemMenu(8);
        assertEquals(RED, selected().bitmap.getPixel(50, 10));
        assertEquals(50, selected().w, .01);
    }

    @Test
    public void sizeDialogWorksInTheDisplayUnitAndRejectsOutOfRange() throws Exception {
        add(400, 200, RED);
        itemMenu(11);
        // A 60 mm width keeps the 2:1 shape, so the height becomes 30. The values 0 and 2001 are
        // refused with the text_064 toast and leave the width at 60.
        form("60");
        assertEquals(30, selected().h, .01);
        for (String bad : new String[]{"0", "2001"}) {
            itemMenu(11);
            form(bad);
            assertEquals(text(R.string.text_064), toast());
            assertEquals(60, selected().w, .01);
        }
        // The last refused dialog is closed before settings opens.
        dialog().dismiss();
        openSettings();
        // Settings row 1 switches the display unit to inches: 60 and 30 mm show as 2.36 × 1.18 in,
        // and typing 2 sets 50.8 × 25.4 mm.
        setting(1).performClick();
        assertEquals("2.36 × 1.18 in", footer());
        itemMenu(11);
        form("2");
        assertEquals(50.8, selected().w, .01);
        assertEquals(25.4, selected().h, .01);
    }

    @Test
    public void backgroundColourFillsTransparentAreas() throws Exception {
        add(40, 20, 0x00000000);
        // Entry 12's second choice fills the transparent 40×20 px image with opaque black.
        itemMenu(12);
        choose(1);
        assertEquals(0xff000000, selected().bitmap.getPixel(5, 5));
    }

    @Test
    public void lockedItemsRefuseGeometryAndPixelEdits() throws Exception {
        add(400, 200, RED);
        MainActivity.Item item = selected();
        String file = item.file;
        itemMenu(0);
        assertTrue(item.locked);
        // A drag on the locked item leaves it at x 5. Entries 2, 3, 6, 9, 11 and 12 each give the
        // text_067 toast, and the item's file is not rewritten.
        touch(50, 30, 90, 60, 90, 60);
        assertEquals(5, item.x, .01);
        for (int entry : new int[]{2, 3, 6, 9, 11, 12}) {
            itemMenu(entry);
            assertEquals(text(R.string.text_067), toast());
        }
        assertEquals(file, item.file);
        itemMenu(0);
        assertFalse(item.locked);
    }

    @Test
    public void filtersPreviewAndApply() throws Exception {
        add(40, 20, 0xff646464);
        // Filter 3 at progress 150 reads 50 % and previews as a colour filter on the dialog's
        // image. Once applied, grey 100 becomes 150 within AppTest's tolerance of 6 per channel.
        itemMenu(2);
        choose(3);
        ViewGroup controls = (ViewGroup) view().getChildAt(1);
        ((SeekBar) controls.getChildAt(1)).setProgress(150);
        assertEquals("50 %", ((TextView) controls.getChildAt(2)).getText().toString());
        assertNotNull(((ImageView) view().getChildAt(0)).getColorFilter());
        press(AlertDialog.BUTTON_POSITIVE);
        assertColour(0xff969696, selected().bitmap.getPixel(5, 5));
        itemMenu(2);
        choose(2);
        press(AlertDialog.BUTTON_POSITIVE);
        // Filter 2 brings the grey to about 105, and applying filter 0 still writes a new file.
        assertColour(0xff696969, selected().bitmap.getPixel(5, 5));
        String before = selected().file;
        itemMenu(2);
        choose(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(before.equals(selected().file));
    }
}
