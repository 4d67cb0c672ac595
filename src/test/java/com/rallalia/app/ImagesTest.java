/*
 * Checks how images reach the sheet: several picked at once, shared at launch or while open, an
 * unreadable file, and the saved sheet read back on reopening. Each test works through AppTest's
 * helpers, then reads the activity's items list, footer and latest toast. Calling open() builds a
 * fresh activity that restores whatever the last one saved.
 */
package com.rallalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImagesTest extends AppTest {
    @Test
    public void addsSeveralPickedImagesAsOneUndoStep() throws Exception {
        menu(R.string.text_015);
        // The overflow entry starts a document request for any image type. The test answers it
        // with two PNGs in the clip data rather than a single data URI.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("image/*", request.getType());
        Intent result = new Intent();
        result.setClipData(new ClipData("images", new String[]{"image/png"}, new ClipData.Item(image(400, 200, 0xffff0000))));
        result.getClipData().addItem(new ClipData.Item(image(200, 400, 0xff00ff00)));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle();
        // A 400×200 px image comes in 100 mm wide, keeping its 2:1 shape at 100×50 mm.
        assertEquals(2, items().size());
        assertEquals(100, items().get(0).w, .01);
        assertEquals(50, items().get(0).h, .01);
        // 100×200 mm has no room beside the first, so it goes below it, keeping the 2 mm gap.
        assertEquals(5, items().get(1).x, .01);
        assertEquals(60, items().get(1).y, .01);
        // Toolbar cell 1 is undo, and one press empties the sheet, so both images were added as
        // one step.
        tool(1);
        assertTrue(items().isEmpty());
    }

    @Test
    public void takesInImagesSharedAtLaunchAndWhileOpen() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image(300, 300, 0xff0000ff));
        // The launch share arrives as the starting intent. newIntent then delivers two more images
        // through the send-multiple stream list.
        open(new Intent(share));
        assertEquals(1, items().size());
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(image(300, 300, 0xff00ff00), image(300, 300, 0xffff0000)))));
        assertEquals(3, items().size());
        // The share is taken once: a recreate with the same intent adds nothing.
        recreate();
        assertEquals(3, items().size());
        // Nor does the launch share, given again with the saved state after the process was killed.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // A fresh activity built from the saved bundle and the same share intent must not add the
        // shared image a fourth time.
        controller = Robolectric.buildActivity(MainActivity.class, share).setup(saved);
        activity = controller.get();
        assertEquals(3, items().size());
    }

    @Test
    public void anUnreadableFileAddsNothing() throws Exception {
        // An empty temp file with a png name cannot be decoded, so the app shows the text_055
        // toast and adds nothing.
        File junk = File.createTempFile("junk", ".png", activity.getCacheDir());
        menu(R.string.text_015);
        answer(Uri.fromFile(junk));
        assertEquals(text(R.string.text_055), toast());
        assertTrue(items().isEmpty());
    }

    @Test
    public void theSheetAndItsImagesSurviveReopening() throws Exception {
        add(400, 200, 0xffff0000);
        // Entry 0 locks the item, and the overflow entry adds a second page and moves to it. The
        // page count, the lock, the size and the pixels must all come back after open().
        itemMenu(0);
        menu(R.string.text_010);
        open();
        assertEquals("Page 2 / 2", footer());
        MainActivity.Item item = items().get(0);
        assertTrue(item.locked);
        assertEquals(100, item.w, .01);
        assertEquals(400, item.bitmap.getWidth());
        assertColour(0xffff0000, item.bitmap.getPixel(10, 10));
    }

    @Test
    public void restoreClampsPagesAndLeavesOutMissingFiles() throws Exception {
        add(400, 200, 0xffff0000);
        String file = items().get(0).file;
        // Writes the saved sheet JSON by hand. It asks for current page 7 and puts an item on page
        // 9 while there are only 2 pages, sets 40 grid columns, and includes an item whose file
        // does not exist.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("sheet", "{\"pageCount\":2,\"currentPage\":7,\"matrixCols\":40,\"items\":["
                + "{\"file\":\"" + file + "\",\"page\":9,\"x\":1,\"y\":2,\"w\":30,\"h\":15},{\"file\":\"gone.png\",\"x\":1,\"y\":2,\"w\":3,\"h\":4}]}").commit();
        open();
        // On load the current page falls to the last one and the item to index 1, which is page 2.
        // The columns drop to 10, and the item with the missing file is dropped.
        assertEquals("Page 2 / 2", footer());
        assertEquals(1, items().size());
        assertEquals(1, items().get(0).page);
        assertEquals(10, (int) get("matrixCols"));
    }
}
