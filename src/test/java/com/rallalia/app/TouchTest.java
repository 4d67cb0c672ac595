/*
 * Feeds touches to the editor's sheet and checks selecting, dragging, corner resizing, pinching,
 * clamping to the paper, and taps on the tab and header that open menus. Positions are in paper
 * units that onSheet turns into view points, and the pinch test builds its own two-pointer
 * MotionEvents and sends them straight to the sheet view. toggle and size change state mid-test
 * through the settings dialog and the item menu.
 */
package com.rallalia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class TouchTest extends AppTest {
    @Test
    public void selectsDragsResizesAndDeselects() throws Exception {
        add(400, 200, 0xffff0000);
        touch(150, 250, 150, 250);
        assertEquals(-1, (int) get("selected"));
        assertEquals("Page 1 / 1", footer());
        // Dragging from 50,30 to 70,40 moves the item, which starts at 5,5, by 20 and 10 to 25,15;
        // the footer then shows its size.
        touch(50, 30, 70, 40, 70, 40);
        MainActivity.Item item = selected();
        assertEquals(25, item.x, .5);
        assertEquals(15, item.y, .5);
        assertEquals("10.0 × 5.0 cm", footer());
        // The dot at the bottom-right corner resizes and keeps the aspect.
        touch(125, 65, 145, 65, 145, 65);
        // Dragging the corner from 125 to 145 adds 20 to the width, so 100 becomes 120 and height
        // 50 becomes 60, while x stays at 25.
        assertEquals(120, item.w, .5);
        assertEquals(60, item.h, .5);
        assertEquals(25, item.x, .5);
    }

    @Test
    public void pinchScalesAroundTheFingers() throws Exception {
        add(400, 200, 0xffff0000);
        // Fingers 20 mm apart around (55,30) spread to 30 mm apart: 1.5 times the size.
        float[][] steps = {{45, 65}, {45, 65}, {40, 70}, {40, 70}, {40, 70}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < steps.length; i++) {
            // Only the first and last events carry one pointer, and the three between carry both.
            int count = i == 0 || i == 4 ? 1 : 2;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int p = 0; p < count; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                float[] at = onSheet(steps[i][p], 30);
                coords[p].x = at[0];
                coords[p].y = at[1];
            }
            ((View) get("sheet")).dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        MainActivity.Item item = selected();
        assertEquals(150, item.w, .5);
        assertEquals(75, item.h, .5);
        // The point under the fingers stays there, and the paper's edge stops the rest.
        assertEquals(0, item.x, .5);
        assertEquals(0, item.y, .5);
        tool(1);
        assertEquals(100, items().get(0).w, .5);
    }

    @Test
    public void tapsOnTheTabAndTheHeaderOpenTheirMenus() throws Exception {
        add(400, 200, 0xffff0000);
        touch(104, 6, 104, 6);
        assertEquals(text(R.string.text_039), shadowOf(dialog()).getTitle());
        touch(105, -2, 105, -2);
        assertEquals(text(R.string.text_125), shadowOf(dialog()).getTitle());
    }

    @Test
    public void clampKeepsItemsOnThePaperOnlyWhileSet() throws Exception {
        add(400, 200, 0xffff0000);
        touch(50, 30, 250, 30, 250, 30);
        // The 200-unit drag stops where the 100-wide item meets the paper's right edge, at x 110.
        assertEquals(110, selected().x, .5);
        toggle(3);
        toggle(4);
        touch(150, 30, 200, 30, 200, 30);
        // Once rows 3 and 4 are flipped, the drag passes that edge: 110 + 50 = 160.
        assertEquals(160, selected().x, .5);
        size("300");
        assertEquals(300, selected().w, .5);
        toggle(4);
        size("300");
        // With row 4 flipped back, a width of 300 is cut to the paper's 210, and height follows
        // the 2:1 aspect to 105.
        assertEquals(210, selected().w, .5);
        assertEquals(105, selected().h, .5);
    }

    /** Flips the switch in settings row i. */
    void toggle(int i) {
        openSettings();
        setting(i).performClick();
        settings.dismiss();
    }

    void size(String width) {
        itemMenu(11);
        form(width);
    }
}
