/*
 * Exercises the crop editor opened from an item's menu, where each test adds a 1000×500 px image
 * that the sheet places 100×50 mm at 5,5 mm. openCrop must run before drag, pixelRect or done,
 * because it fills the bar and crop fields and draws the dialog so the crop view has its image
 * rectangle. Each test then drags in that view or presses bar buttons. Results are read back as
 * the item's millimetres or as the view's selection in image pixels.
 */
package com.rallalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class CropTest extends AppTest {
    private ViewGroup bar;
    private View crop;

    /**
     * Entry 13 of the item menu opens the editor as a dialog. Drawing its window lays it out, so
     * the crop view's image rectangle is set before any drag reads it.
     */
    private void openCrop() {
        itemMenu(13);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        bar = (ViewGroup) root.getChildAt(0);
        crop = root.getChildAt(1);
    }

    /** Drags in the crop view between two points given as fractions of the image. */
    private void drag(float fromX, float fromY, float toX, float toY) {
        // Fractions map onto the view's image rectangle, so 0.5 across is the image's middle
        // whatever the view's scale. Only a down and an up are sent, with no move between them.
        RectF image = ReflectionHelpers.getField(crop, "image");
        long t = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, image.left + fromX * image.width(), image.top + fromY * image.height(), 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, image.left + toX * image.width(), image.top + toY * image.height(), 0));
    }

    /**
     * The bar's last child confirms the crop and closes the editor.
     */
    private void done() { bar.getChildAt(bar.getChildCount() - 1).performClick(); idle(); }

    @Test
    public void cropsTheSelectionIntoMillimetresAndKeepsIt() throws Exception {
        add(1000, 500, 0xff3366cc);
        MainActivity.Item item = selected();
        String before = item.file;
        openCrop();
        // These fractions sit just past 0.2 and just short of 0.8, so the corners land on pixels
        // 200,100 and 800,400. That leaves 600×300 px, which at 10 px per mm gives 60×30 mm and
        // moves the item from 5,5 to 25,15 mm.
        drag(0, 0, .2002f, .2002f);
        drag(1, 1, .7998f, .7998f);
        done();
        assertEquals(25, item.x, .01);
        assertEquals(15, item.y, .01);
        assertEquals(60, item.w, .01);
        assertEquals(30, item.h, .01);
        // The crop is written to a new file in the app's files folder, and reopening loads those
        // 600×300 px from it.
        assertNotEquals(before, item.file);
        assertTrue(new File(activity.getFilesDir(), item.file).exists());
        open();
        assertEquals(600, items().get(0).bitmap.getWidth());
        assertEquals(300, items().get(0).bitmap.getHeight());
    }

    @Test
    public void rotateSwapsThePhysicalSides() throws Exception {
        add(1000, 500, 0xff3366cc);
        openCrop();
        // Bar child 2 turns the image a quarter, so the 100×50 mm item becomes 50×100 mm.
        bar.getChildAt(2).performClick();
        done();
        assertEquals(50, selected().w, .01);
        assertEquals(100, selected().h, .01);
    }

    @Test
    public void selectionMovesDrawsAnewAndKeepsItsRatioWhenLocked() throws Exception {
        add(1000, 500, 0xff3366cc);
        openCrop();
        // Dragging the bottom-right corner to the middle leaves 0,0 to 500,250 px. Grabbing inside
        // at a quarter and dropping at the middle then moves the box by 250,125 px.
        drag(1, 1, .5002f, .5002f);
        drag(.25f, .25f, .5002f, .5002f);
        assertRect(250, 125, 750, 375);
        // Outside the selection a new one is drawn from the finger's start.
        drag(.1002f, .2002f, .2002f, .8002f);
        assertRect(100, 100, 200, 400);
        // Bar child 4 locks the selection's shape, as its text_111 toast shows.
        bar.getChildAt(4).performClick();
        assertEquals(text(R.string.text_111), toast());
        // Locked, a right-edge drag grows the box from its left edge, keeping its shape about its middle.
        drag(.2002f, .5f, .2502f, .5f);
        // The width grows from 100 to 150 px at the box's 1:3 shape, which gives a 450 px height
        // about the middle at 250, hence 25 to 475.
        assertRect(100, 25, 250, 475);
        // Bar child 3 resets the selection to the whole image.
        bar.getChildAt(3).performClick();
        assertRect(0, 0, 1000, 500);
    }

    /**
     * Asks the crop view for its selection in image pixels; assertRect allows 1 px either way for
     * rounding.
     */
    private Rect pixelRect() { return ReflectionHelpers.callInstanceMethod(crop, "pixelRect"); }

    private void assertRect(int... expected) {
        Rect r = pixelRect();
        int[] actual = {r.left, r.top, r.right, r.bottom};
        for (int i = 0; i < 4; i++) assertEquals(expected[i], actual[i], 1);
    }

    @Test
    public void lockedItemOpensNoCropEditor() throws Exception {
        // Entry 0 locks the item, so entry 13 only shows the text_067 toast and the latest dialog
        // stays the item menu's AlertDialog.
        add(1000, 500, 0xff3366cc);
        itemMenu(0);
        itemMenu(13);
        assertEquals(text(R.string.text_067), toast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
