/*
 * Adds text items through the text dialog and checks the rendered bitmap for colour, size and an
 * underline below the baseline, and checks that blank text adds no item. type opens the dialog and
 * keeps its form so each test can click options before confirming.
 */
package com.rallalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;

import org.junit.Test;

public class TextTest extends AppTest {
    private ViewGroup form;

    /**
     * Leaves the dialog open, so the caller must press a button to finish.
     */
    private void type(String text) {
        menu(R.string.text_017);
        form = view();
        ((EditText) form.getChildAt(1)).setText(text);
    }

    @Test
    public void addsTextInTheChosenColourAndStyle() {
        type("Hello");
        ViewGroup options = (ViewGroup) form.getChildAt(0);
        options.getChildAt(0).performClick();
        // The colour option opens a popup grid, and its third entry must give the 0xfff44336
        // pixels counted below.
        GridLayout palette = (GridLayout) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        palette.getChildAt(2).performClick();
        options.getChildAt(1).performClick();
        options.getChildAt(3).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        MainActivity.Item item = selected();
        Bitmap b = item.bitmap;
        assertEquals(110, b.getHeight());
        assertEquals(100, item.w, .01);
        // Width is fixed at 100 and height follows the bitmap's aspect: a 220-pixel-wide bitmap
        // would give 100 × 110 / 220 = 50.
        assertEquals(100 * 110f / b.getWidth(), item.h, .01);
        int red = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) == 0xfff44336) red++;
        assertTrue(red > 200);
        // The underline runs below the baseline at 85.
        int underline = 0;
        for (int x = 10; x < b.getWidth() - 10; x++) for (int y = 86; y < 100; y++) if (b.getPixel(x, y) == 0xfff44336) { underline++; break; }
        assertTrue(underline > (b.getWidth() - 20) * 0.9);
    }

    @Test
    public void blankTextAddsNothing() {
        type("   ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(items().isEmpty());
    }
}
