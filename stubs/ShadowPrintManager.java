/*
 * Stand-in for the host's print spooler. Under Robolectric PrintManager.print never calls the
 * adapter, so this shadow plays the spooler: onStart, onLayout with the job's attributes, onWrite
 * of all pages into target/print/<job name>.pdf, then onFinish, and it prints where the file went.
 */
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        File file = new File("target/print", printJobName + ".pdf");
        file.getParentFile().mkdirs();
        PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { laidOut[0] = info; }
        }, new Bundle());
        if (laidOut[0] != null) {
            try (ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { System.out.println("Printed " + printJobName + " to " + file.getAbsolutePath()); }
                    @Override public void onWriteFailed(CharSequence error) { System.out.println("Print failed: " + error); }
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        adapter.onFinish();
        // Returns null, where the platform returns a PrintJob for the queued job.
        return null;
    }
}
