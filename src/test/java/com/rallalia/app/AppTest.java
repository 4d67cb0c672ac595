package com.rallalia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Drives MainActivity as a user does: the toolbar, the overflow menu, dialogs, touches on the sheet. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void open() { open(null); }

    void open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        draw();
    }

    /** Recreates the activity the way a theme change or rotation does. */
    void recreate() { controller.recreate(); activity = controller.get(); draw(); }

    /** Draws the window, which also lays out the sheet's paper. */
    Bitmap draw() {
        idle();
        View window = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(b));
        return b;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    <T> T get(String field) { return ReflectionHelpers.getField(activity, field); }
    List<MainActivity.Item> items() { return get("items"); }
    MainActivity.Item selected() { return items().get((int) get("selected")); }
    String footer() { return ((TextView) get("status")).getText().toString(); }
    String toast() { return ShadowToast.getTextOfLatestToast(); }
    String text(int id) { return activity.getString(id); }

    /** The activity's layout: toolbar, sheet and footer. */
    ViewGroup root() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    /** Clicks toolbar cell i: back, undo, redo, print, orientation, pages, more. */
    void tool(int i) {
        ((ViewGroup) root().getChildAt(0)).getChildAt(i).performClick();
        idle();
    }

    /** Picks an overflow menu entry by its text. */
    void menu(int title) {
        tool(6);
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(text(title))) ReflectionHelpers.callInstanceMethod(menu.getItem(i), "invoke");
        idle();
    }

    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    /** The view the latest dialog was given. */
    ViewGroup view() { return (ViewGroup) shadowOf(dialog()).getView(); }
    void choose(int index) { shadowOf(dialog()).clickOnItem(index); idle(); }
    void press(int button) { dialog().getButton(button).performClick(); idle(); }

    /** Types into the latest dialog's fields in order and confirms. */
    void form(String... values) {
        for (int i = 0; i < values.length; i++) ((EditText) view().getChildAt(i)).setText(values[i]);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Opens the paper dialog by a tap on the header above the paper's middle. */
    void paper() {
        float middle = (float) get("pageW") / 2;
        touch(middle, -2, middle, -2);
    }

    /** Sets the tile grid in the paper dialog. */
    void grid(int cols, int rows) {
        paper();
        ViewGroup spinners = (ViewGroup) view().getChildAt(4);
        ((Spinner) spinners.getChildAt(0)).setSelection(cols - 1);
        ((Spinner) spinners.getChildAt(2)).setSelection(rows - 1);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    AlertDialog settings;

    void openSettings() { menu(R.string.text_020); settings = dialog(); }

    /** Row i of the settings dialog last opened. */
    View setting(int row) { return ((ViewGroup) ((ViewGroup) shadowOf(settings).getView()).getChildAt(0)).getChildAt(row); }

    /** Answers the activity's latest request for a document with this one. */
    void answer(Uri uri) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        draw();
    }

    /** A PNG of one colour, w×h px, as a file the app can open. */
    Uri image(int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return file(b);
    }

    /** A bitmap as a PNG file the app can open. */
    Uri file(Bitmap b) throws Exception {
        File f = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return Uri.fromFile(f);
    }

    static void assertColour(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 6);
    }

    /** Adds an image through the overflow menu's first entry. */
    void add(int w, int h, int color) throws Exception {
        menu(R.string.text_015);
        answer(image(w, h, color));
    }

    /** The sheet's pixel position of a point on the paper, in millimetres. */
    float[] onSheet(float x, float y) {
        Object sheet = get("sheet");
        float scale = ReflectionHelpers.getField(sheet, "scale");
        return new float[]{(float) ReflectionHelpers.getField(sheet, "left") + x * scale, (float) ReflectionHelpers.getField(sheet, "top") + y * scale};
    }

    /** Touches the sheet at millimetre positions: down at the first, moves to the next, up at the last. */
    void touch(float... mm) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < mm.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == mm.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float[] at = onSheet(mm[i], mm[i + 1]);
            ((View) get("sheet")).dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0], at[1], 0));
        }
        idle();
        draw();
    }

    /** Taps the selected item's menu tab. */
    void tab() {
        MainActivity.Item i = selected();
        touch(i.x + i.w - 1, i.y + 1, i.x + i.w - 1, i.y + 1);
    }

    /** Opens the selected item's menu and picks an entry. */
    void itemMenu(int entry) {
        tab();
        choose(entry);
    }
}
