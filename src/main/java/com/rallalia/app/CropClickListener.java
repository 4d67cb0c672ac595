/*
 * Forwards a click to the activity's crop-dialog handler, passing the crop view, working bitmap,
 * item, physical size and dialog captured at construction, plus the clicked view.
 */
package com.rallalia.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;

final class CropClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final MainActivity.CropView cropView;
    /**
     * The arrays are held by reference, so the handler sees whatever the creator writes into them
     * after this listener is built.
     */
    private final Bitmap[] working;
    private final MainActivity.Item item;
    private final float[] physical;
    private final Dialog dialog;

    CropClickListener(MainActivity activity, MainActivity.CropView cropView, Bitmap[] working, MainActivity.Item item, float[] physical, Dialog dialog) {
        this.activity = activity;
        this.cropView = cropView;
        this.working = working;
        this.item = item;
        this.physical = physical;
        this.dialog = dialog;
    }

    @Override public void onClick(View view) { activity.handleCropDialogClick(cropView, working, item, physical, dialog, view); }
}
