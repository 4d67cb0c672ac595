/*
 * Checks through Robolectric that settings rows change the values read back with get, that those
 * values, the open settings dialog and the undo history outlive a recreate, and that clear, help,
 * about and back behave as asserted. After any recreate a test must read activity again from the
 * controller held by AppTest before it uses views or values.
 */
package com.rallalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class SettingsTest extends AppTest {
    @Test
    public void settingsApplyAndComeBackAfterARecreate() throws Exception {
        // Clicking row 2 alone must leave the page wider than it is tall.
        openSettings();
        setting(2).performClick();
        assertTrue((float) get("pageW") > (float) get("pageH"));
        setting(6).performClick();
        // idle lets the chooser appear before choose picks its first entry, which must set 100 dpi
        // and show that value as the row's second child.
        idle();
        choose(0);
        assertEquals(100, (int) get("exportDpi"));
        assertEquals("100 dpi", ((TextView) ((ViewGroup) setting(6)).getChildAt(1)).getText().toString());
        setting(5).performClick();
        idle();
        // Row 5 recreates the activity, so the reference is taken again from the controller, and
        // the settings dialog must come back open with the flag on.
        activity = controller.get();
        settings = dialog();
        assertEquals(text(R.string.text_020), shadowOf(settings).getTitle());
        assertTrue(get("showButtonLabels"));
        setting(7).performClick();
        idle();
        choose(2);
        activity = controller.get();
        assertTrue(get("darkMode"));
        assertEquals(text(R.string.text_020), shadowOf(dialog()).getTitle());
        assertEquals(100, (int) get("exportDpi"));
        setting(0).performClick();
        assertEquals(text(R.string.text_125), shadowOf(dialog()).getTitle());
    }

    @Test
    public void undoAndRedoSurviveARecreate() throws Exception {
        tool(1);
        assertEquals(text(R.string.text_126), toast());
        add(400, 200, 0xffff0000);
        touch(50, 30, 70, 30, 70, 30);
        tool(1);
        // Undoing the 20-unit drag puts the item back from 25 to 5.
        assertEquals(5, items().get(0).x, .01);
        recreate();
        tool(2);
        // Redo after the recreate moves it to 25 again, so the history was kept.
        assertEquals(25, items().get(0).x, .01);
        tool(2);
        assertEquals(text(R.string.text_127), toast());
        tool(1);
        tool(1);
        assertTrue(items().isEmpty());
    }

    @Test
    public void clearRemovesItemsOnEveryPage() throws Exception {
        add(400, 200, 0xffff0000);
        menu(R.string.text_010);
        add(400, 200, 0xffff0000);
        menu(R.string.text_021);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(items().isEmpty());
        assertEquals("Page 2 / 2", footer());
    }

    @Test
    public void helpAndAboutOpenTheirPages() {
        menu(R.string.help);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.apps.example/apps/print-align/en/", view.getDataString());
        menu(R.string.text_022);
        ViewGroup box = view();
        assertTrue(((TextView) box.getChildAt(2)).getText().toString().contains("1.0"));
        // With checkActivities on, Robolectric refuses intents that no activity answers, so the
        // link in the about box ends in the no-browser toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        box.getChildAt(4).performClick();
        assertEquals(text(R.string.no_browser), toast());
    }

    @Test
    public void backClosesTheEditor() {
        tool(0);
        assertTrue(activity.isFinishing());
    }
}
