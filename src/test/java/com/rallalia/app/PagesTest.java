/*
 * Tests the sheet's pages and paper: adding, switching and deleting pages, arranging one page in a
 * grid, and orientation, format and custom size in the paper dialog. Page state is read from the
 * footer text. Paper size comes from the activity's pageW and pageH fields, in mm, which cover the
 * whole sheet with its tiles.
 */
package com.rallalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;

public class PagesTest extends AppTest {
    /**
     * Clicks the activity view held in the named field and lets the main looper run.
     */
    private void click(String button) { ((View) get(button)).performClick(); idle(); }

    @Test
    public void addsSwitchesAndDeletesPages() throws Exception {
        click("addPageButton");
        // The add-page button asks first, and confirming moves to the new page, 2 of 2.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Page 2 / 2", footer());
        add(400, 200, 0xffff0000);
        touch(150, 250, 150, 250);
        click("previousPageButton");
        assertEquals("Page 1 / 2", footer());
        click("nextPageButton");
        assertEquals("Page 2 / 2", footer());
        // Toolbar cell 5 lists the pages and ticks the current one. Its third entry, past the two
        // existing pages, adds page 3.
        tool(5);
        assertEquals("Page 2 ✓", shadowOf(dialog()).getItems()[1].toString());
        choose(2);
        assertEquals("Page 3 / 3", footer());
        tool(5);
        choose(0);
        tool(5);
        // From page 1, the neutral button and its confirmation delete that page. The item from
        // page 2 therefore moves to index 0, and page 1 of 2 is shown.
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Page 1 / 2", footer());
        assertEquals(0, items().get(0).page);
        // The overflow entry adds a page after the last one and moves to it.
        menu(R.string.text_010);
        assertEquals("Page 3 / 3", footer());
    }

    @Test
    public void arrangesTheCurrentPageInAGrid() throws Exception {
        // Arranging refuses an empty page with text_048, and a page holding a locked item with
        // text_047.
        menu(R.string.text_018);
        assertEquals(text(R.string.text_048), toast());
        for (int i = 0; i < 4; i++) add(400, 200, 0xffff0000);
        itemMenu(0);
        menu(R.string.text_018);
        assertEquals(text(R.string.text_047), toast());
        itemMenu(0);
        menu(R.string.text_018);
        press(AlertDialog.BUTTON_POSITIVE);
        // 2×2 cells of 105×148.5 mm; each item fits its cell less 4 mm and is centred.
        MainActivity.Item last = items().get(3);
        // A4 at 210×297 mm in 2×2 cells gives 105×148.5 mm cells, or 101×144.5 mm once 4 mm is
        // taken off. A 2:1 item therefore becomes 101×50.5 mm. The fourth item, in the
        // bottom-right cell, sits at 105 + 2 = 107 and 148.5 + 49 = 197.5.
        assertEquals(101, last.w, .01);
        assertEquals(50.5, last.h, .01);
        assertEquals(107, last.x, .01);
        assertEquals(197.5, last.y, .01);
    }

    @Test
    public void changesOrientationFormatAndCustomSize() throws Exception {
        // Toolbar cell 4 toggles orientation, so A4 becomes 297 mm wide.
        tool(4);
        assertEquals(text(R.string.text_051), toast());
        assertEquals(297, (float) get("pageW"), .01);
        paper();
        // Child 1 of the paper dialog lists the formats. The Letter entry is found by its size
        // text rather than by a fixed index.
        view().getChildAt(1).performClick();
        CharSequence[] formats = shadowOf(dialog()).getItems();
        int letter = 0;
        while (!formats[letter].toString().contains("215.9 × 279.4 mm")) letter++;
        choose(letter);
        // The format is turned to match the landscape tile.
        assertEquals(279.4, (float) get("pageW"), .01);
        assertEquals(215.9, (float) get("pageH"), .01);
        // Child 2 opens the custom size box, which holds two fields and a unit spinner at its
        // child 2.
        view().getChildAt(2).performClick();
        ViewGroup box = view();
        ((Spinner) box.getChildAt(2)).setSelection(0);
        idle();
        // The fields open in cm to one decimal, 27.9, and the unit spinner converts them.
        assertEquals(279, Float.parseFloat(((EditText) box.getChildAt(0)).getText().toString()), .01);
        ((EditText) box.getChildAt(0)).setText("2794");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.text_064), toast());
        ((EditText) box.getChildAt(0)).setText("558.8");
        // Typing the width fills in the height at the Letter ratio: 558.8 × 215.9 / 279.4 = 431.8
        // mm.
        assertEquals(431.8, Float.parseFloat(((EditText) box.getChildAt(1)).getText().toString()), .01);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(558.8, (float) get("pageW"), .01);
        assertEquals(431.8, (float) get("pageH"), .01);
        // On a 1 × 2 grid orientation is a tile's: these 558.8 × 431.8 mm tiles are landscape.
        grid(1, 2);
        openSettings();
        assertTrue(((Switch) setting(2)).isChecked());
        // Settings row 2 is on for landscape tiles. Switching it off turns each tile to 431.8 ×
        // 558.8 mm, so the two stacked rows make 431.8 × 1117.6 mm.
        setting(2).performClick();
        assertEquals(text(R.string.text_052), toast());
        assertEquals(431.8, (float) get("pageW"), .01);
        assertEquals(1117.6, (float) get("pageH"), .01);
        tool(4);
        assertEquals(text(R.string.text_051), toast());
    }
}
