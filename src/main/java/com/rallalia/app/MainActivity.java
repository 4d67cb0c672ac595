/*
 * An on-device layout editor that places images, rendered text and imported PDF pages on one or
 * more paper pages, measured in millimetres, and then exports or prints them. All edits change the
 * shared `items` list and page fields, and then call `persist()`, which writes a JSON snapshot to
 * preferences. `remember()` pushes the last saved snapshot before a change, and `undo()`/`redo()`
 * swap snapshots and rebuild the state through `restore()`. A sheet can be split into a grid of
 * tiles (`matrixCols × matrixRows`), where `pageW`/`pageH` hold the whole grid. Export and
 * printing slice that grid into one output page per tile.
 */
package com.rallalia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * Request codes passed to `startActivityForResult`. `onActivityResult` routes on them: the
     * four export codes go to `exportTo`, `PICK_PDF` goes to the page chooser, and `PICK` adds
     * images.
     */
    private static final int PICK = 42, EXPORT_PDF = 43, EXPORT_PNG = 44, PICK_PDF = 45,
            EXPORT_JPEG = 46, EXPORT_WEBP = 47;
    /**
     * One placed bitmap. `x`, `y`, `w` and `h` are in millimetres from the top-left of the whole
     * sheet, not of a tile. `file` is the name of the backing image inside `getFilesDir()`, and it
     * is the only part of the bitmap that `persist()` saves. `page` is a zero-based sheet page
     * index.
     */
    static class Item {
        Bitmap bitmap; String file; float x, y, w, h; boolean locked; int page;
        Item(Bitmap b,String f,float x,float y,float w,float h){bitmap=b;file=f;this.x=x;this.y=y;this.w=w;this.h=h;}
    }
    /**
     * Stacks of JSON snapshot strings with the newest on top. `undoStack` is capped at 30 entries
     * by `remember()`, and both stacks survive activity recreation through `onSaveInstanceState`.
     */
    private final ArrayDeque<String> undoStack = new ArrayDeque<>();
    private final ArrayDeque<String> redoStack = new ArrayDeque<>();
    /**
     * `restoring` makes `persist()` a no-op while `restore()` rebuilds state. `lockBounds` keeps
     * items inside the paper, and `limitDimensions` shrinks items larger than the paper. Both are
     * applied in `clamp()`.
     */
    private boolean restoring; private boolean lockBounds = true;
    private boolean limitDimensions = true; private boolean imperial = false;
    private final ArrayList<Item> items = new ArrayList<>(); private Sheet sheet;
    /**
     * `selected` indexes into `items`, and -1 means nothing is selected. Every path that removes
     * or reorders items resets or updates it, because many methods index `items` with it after
     * only a range check. `pageW`/`pageH` are the full grid size in mm, so one printed tile is
     * `pageW/matrixCols` by `pageH/matrixRows`.
     */
    private int selected = -1; private float pageW = 210, pageH = 297;
    private int matrixCols = 1, matrixRows = 1;
    /**
     * `exportDpi` is used only for raster exports and only takes the values 100–300 in steps of 50
     * from `qualityDialog`. `currentPage` is kept within `0..pageCount-1`.
     */
    private int exportDpi = 300; private int currentPage = 0; private int pageCount = 1;
    private TextView status; private ImageView editSizeIcon;
    private ImageButton addPageButton; private ImageButton previousPageButton;
    private ImageButton nextPageButton; private boolean reopenSettings;
    private LinearLayout actions; private ImageButton undoButton; private ImageButton redoButton;
    private boolean darkMode;
    /**
     * The theme must be chosen before `super.onCreate` and before any view is built, because
     * `setTheme` only affects views inflated afterwards. `darkMode` is then read by every method
     * that picks colours. The `"auto"` theme follows the system night mode.
     */
    @Override public void onCreate(Bundle state){showButtonLabels=getSharedPreferences("appearance",MODE_PRIVATE).getBoolean("show_button_labels",false);String theme=getSharedPreferences("appearance",MODE_PRIVATE).getString("theme","auto");boolean systemDark=(getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES;darkMode="dark".equals(theme)||("auto".equals(theme)&&systemDark);setTheme(darkMode?android.R.style.Theme_Material_NoActionBar:android.R.style.Theme_Material_Light_NoActionBar);super.onCreate(state); getWindow().setStatusBarColor(darkMode?0xff17191b:0xff777777); getWindow().setNavigationBarColor(darkMode?0xff17191b:0xff777777);
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(darkMode?0xff222529:0xffcecece);
        LinearLayout toolbar=new LinearLayout(this); toolbar.setGravity(Gravity.CENTER_VERTICAL); toolbar.setBackgroundColor(darkMode?0xff34383d:0xff919191); toolbar.setPadding(6,0,6,0);
        // Each toolbar entry is a cell wrapping an `ImageButton`. The undo and redo buttons are
        // kept so `refreshHistory` can dim their cells. The overflow button gets its listener on
        // its parent cell, because `iconButton` makes the inner button non-clickable.
        iconButton(toolbar,R.drawable.ic_back,getString(R.string.text_001),v->finish()); undoButton=iconButton(toolbar,R.drawable.ic_undo,getString(R.string.text_002),v->undo()); redoButton=iconButton(toolbar,R.drawable.ic_redo,getString(R.string.text_003),v->redo()); iconButton(toolbar,R.drawable.ic_printer,getString(R.string.text_004),v->print()); iconButton(toolbar,R.drawable.ic_paper_orientation,getString(R.string.text_005),v->toggleOrientation()); iconButton(toolbar,R.drawable.ic_pages,getString(R.string.text_006),v->pagesDialog()); ImageButton more=iconButton(toolbar,R.drawable.ic_more,getString(R.string.text_007),null); ((View)more.getParent()).setOnClickListener(v->mainMenu(more));
        // The sheet has height 0 with weight 1, so it takes all the space between the toolbar and
        // the footer. The toolbar is taller when labels are shown, to fit the 14dp caption under
        // each icon.
        root.addView(toolbar,new LinearLayout.LayoutParams(MATCH_PARENT,dp(showButtonLabels?66:48))); root.addView(sheet=new Sheet(this),new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        LinearLayout footer=new LinearLayout(this); footer.setGravity(Gravity.CENTER_VERTICAL); footer.setPadding(dp(8),0,dp(8),dp(4));
        LinearLayout left=new LinearLayout(this); left.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); previousPageButton=footerButton(R.drawable.ic_page_left,getString(R.string.text_008),v->changePage(-1)); left.addView(previousPageButton); footer.addView(left,new LinearLayout.LayoutParams(0,dp(48),1));
        // Tapping the size text or the pencil icon opens the size dialog only while an item is
        // selected. Otherwise `status` shows the page counter. `refresh()` switches between the
        // pencil icon and the add-page button.
        LinearLayout center=new LinearLayout(this); center.setGravity(Gravity.CENTER); status=new TextView(this); status.setTextColor(darkMode?0xffcccccc:0xff555555);status.setGravity(Gravity.CENTER); status.setTextSize(12); status.setOnClickListener(v->{if(selected>=0)sizeDialog();}); center.addView(status); editSizeIcon=new ImageView(this); editSizeIcon.setImageResource(R.drawable.ic_edit); editSizeIcon.setColorFilter(darkMode?0xffcccccc:0xff555555);LinearLayout.LayoutParams iconP=new LinearLayout.LayoutParams(dp(16),dp(16));iconP.leftMargin=dp(5);editSizeIcon.setContentDescription(getString(R.string.text_009)); editSizeIcon.setOnClickListener(v->{if(selected>=0)sizeDialog();});center.addView(editSizeIcon,iconP); addPageButton=footerButton(R.drawable.ic_add_page,getString(R.string.text_010),v->confirmAddPage()); center.addView(addPageButton,new LinearLayout.LayoutParams(dp(36),dp(44))); footer.addView(center);
        LinearLayout right=new LinearLayout(this); right.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); nextPageButton=footerButton(R.drawable.ic_page_right,getString(R.string.text_011),v->changePage(1)); right.addView(nextPageButton); footer.addView(right,new LinearLayout.LayoutParams(0,dp(48),1)); root.addView(footer);
        // On API 30 and later the window draws behind the system bars, so the insets listener pads
        // the root by the bar and cutout insets. This keeps the toolbar and footer clear of them.
        // `requestApplyInsets` makes that listener run at least once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){getWindow().setDecorFitsSystemWindows(false);
        // The order matters: `restore()` loads the saved sheet first, and `receive()` then adds
        // any images shared into the activity on top of it. A restored instance, after a recreate
        // or after its process was killed, already holds them in the saved sheet.
        root.setOnApplyWindowInsetsListener((v, insets) -> {Insets ins = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());v.setPadding(ins.left, ins.top, ins.right, ins.bottom);return insets;});}setContentView(root); root.requestApplyInsets(); restore(); if(state==null)receive(getIntent());
        // Undo and redo history only comes back from the instance state, for example after a theme
        // change calls `recreate()`. On a cold start both stacks begin empty.
        if (state != null) { ArrayList<String> undo = state.getStringArrayList("undo_history"); ArrayList<String> redo = state.getStringArrayList("redo_history"); if (undo != null) undoStack.addAll(undo); if (redo != null) redoStack.addAll(redo); }
        // `persist()` rewrites the snapshot that `restore` just read and updates the history
        // buttons. Posting `settings` to the root reopens the settings dialog only after the new
        // layout is attached, when a settings change triggered the recreate.
        persist(); refresh(); if (state != null && state.getBoolean("reopen_settings", false)) root.post(this::settings); }
    /**
     * Saves what `onCreate` reads back: the settings-reopen flag and both history stacks. The
     * stacks are copied to `ArrayList`s because `Bundle` stores string lists, not deques.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("reopen_settings", reopenSettings);
        state.putStringArrayList("undo_history", new ArrayList<>(undoStack));
        state.putStringArrayList("redo_history", new ArrayList<>(redoStack));
        super.onSaveInstanceState(state);
    }
    /**
     * Converts density-independent units to pixels and rounds to the nearest pixel. For example,
     * 48 at density 2.75 gives 132.
     */
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * Builds a weighted toolbar cell and returns the inner icon. The cell, not the `ImageButton`,
     * holds the click listener and the content description. The button is made non-clickable and
     * non-focusable so touches fall through to the whole cell area. Callers reach the cell through
     * `getParent()` to attach listeners or to enable and disable it.
     */
    private ImageButton iconButton(LinearLayout row, int resource, String description, View.OnClickListener click) {
        LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER); cell.setContentDescription(description); cell.setOnClickListener(click);
        ImageButton b = new ImageButton(this); b.setImageResource(resource); b.setBackgroundColor(Color.TRANSPARENT);
        b.setPadding(dp(8),dp(8),dp(8),dp(8)); b.setClickable(false); b.setFocusable(false);
        cell.addView(b, new LinearLayout.LayoutParams(dp(38),dp(38)));
        if (showButtonLabels) { TextView label = new TextView(this); label.setText(description); label.setTextColor(Color.WHITE); label.setTextSize(8); label.setGravity(Gravity.CENTER); label.setSingleLine(true); label.setIncludeFontPadding(false); cell.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, dp(14))); }
        row.addView(cell,new LinearLayout.LayoutParams(0,MATCH_PARENT,1)); return b;
    }
    /**
     * Enables or disables the whole cell, because the inner button is not clickable. A disabled
     * cell is shown at 40% alpha. The undo and redo cells are enabled exactly while their stacks
     * are non-empty.
     */
    private void setHistoryEnabled(ImageButton b,boolean enabled){if(b==null)return;View v=(View)b.getParent();v.setEnabled(enabled);v.setAlpha(enabled?1f:.4f);} private void refreshHistory(){setHistoryEnabled(undoButton,!undoStack.isEmpty());setHistoryEnabled(redoButton,!redoStack.isEmpty());}
    private ImageButton footerButton(int resource,String description,View.OnClickListener click){ImageButton b=new ImageButton(this);b.setImageResource(resource);b.setColorFilter(darkMode?0xffcccccc:0xff555555);b.setBackgroundColor(Color.TRANSPARENT);b.setPadding(dp(12),dp(12),dp(12),dp(12));b.setContentDescription(description);b.setOnClickListener(click);b.setLayoutParams(new LinearLayout.LayoutParams(dp(48),dp(48)));return b;}
    /**
     * After confirmation a new empty page is appended and shown. `currentPage=pageCount++` sets
     * the current page to the old count, which is the new last index: with 2 pages it moves to
     * index 2 and `pageCount` becomes 3.
     */
    private void confirmAddPage(){new AlertDialog.Builder(this).setTitle(getString(R.string.text_010)).setMessage(getString(R.string.text_012)).setNegativeButton(getString(R.string.text_013),null).setPositiveButton(getString(R.string.text_014),(d,w)->{remember();currentPage=pageCount++;selected=-1;persist();refresh();}).show();}
    /**
     * Out-of-range moves are ignored, so the first and last pages are hard stops. The selection is
     * cleared because the selected item may sit on the page being left.
     */
    private void changePage(int delta){int next=currentPage+delta;if(next<0||next>=pageCount)return;currentPage=next;selected=-1;persist();refresh();}
    /**
     * Overflow menu. The add-page entry here appends a page directly, without the confirmation
     * that `confirmAddPage` asks for. The PDF entry asks for a single PDF, which then goes through
     * `onActivityResult` to `selectPdfPage`.
     */
    private void mainMenu(View anchor){PopupMenu p=new PopupMenu(this,anchor);p.getMenu().add(getString(R.string.text_015)).setOnMenuItemClickListener(i->{pick();return true;});p.getMenu().add(getString(R.string.text_016)).setOnMenuItemClickListener(i->{Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT);intent.addCategory(Intent.CATEGORY_OPENABLE);intent.setType("application/pdf");startActivityForResult(intent,PICK_PDF);return true;});p.getMenu().add(getString(R.string.text_017)).setOnMenuItemClickListener(i->{addText();return true;});p.getMenu().add(getString(R.string.text_010)).setOnMenuItemClickListener(i->{remember();currentPage=pageCount++;selected=-1;persist();refresh();return true;});p.getMenu().add(getString(R.string.text_018)).setOnMenuItemClickListener(i->{arrange();return true;});p.getMenu().add(getString(R.string.text_019)).setOnMenuItemClickListener(i->{exportDialog();return true;});p.getMenu().add(getString(R.string.text_020)).setOnMenuItemClickListener(i->{settings();return true;});p.getMenu().add(getString(R.string.text_021)).setOnMenuItemClickListener(i->{clear();return true;});p.getMenu().add(getString(R.string.help)).setOnMenuItemClickListener(i->{openWebsite(false);return true;});p.getMenu().add(getString(R.string.text_022)).setOnMenuItemClickListener(i->{about();return true;});p.show();}
    /**
     * If the package lookup throws, `version` stays empty and the details text is still formatted
     * with it.
     */
    private void about(){String version="";try{version=getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception ignored){}LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setGravity(Gravity.CENTER_HORIZONTAL);box.setPadding(dp(24),dp(8),dp(24),dp(4));ImageView icon=new ImageView(this);icon.setImageResource(R.drawable.ic_print_adjust);box.addView(icon,new LinearLayout.LayoutParams(dp(56),dp(56)));TextView name=new TextView(this);name.setText(R.string.app_name);name.setTextSize(20);name.setTextColor(primaryText());name.setGravity(Gravity.CENTER);name.setPadding(0,dp(10),0,0);box.addView(name);TextView details=new TextView(this);details.setText(getString(R.string.about_details,version));details.setTextColor(secondaryText());details.setTextSize(14);details.setGravity(Gravity.CENTER);details.setPadding(0,dp(8),0,dp(4));box.addView(details);TextView website=new TextView(this);website.setText(R.string.visit_website);website.setTextColor(darkMode?0xff80cbc4:0xff008577);website.setTextSize(14);website.setPadding(0,dp(14),0,dp(8));website.setGravity(Gravity.CENTER);website.setOnClickListener(v->openWebsite(false));box.addView(website);TextView privacy=new TextView(this);privacy.setText(R.string.privacy_policy);privacy.setTextColor(darkMode?0xff80cbc4:0xff008577);privacy.setTextSize(14);privacy.setPadding(0,dp(8),0,dp(8));privacy.setGravity(Gravity.CENTER);privacy.setOnClickListener(v->openWebsite(true));box.addView(privacy);new AlertDialog.Builder(this).setView(box).setPositiveButton(getString(R.string.text_023), null).show();}
    /**
     * The first preferred locale is used where `LocaleList` exists (API 24+), and the single
     * configuration locale is used before that. When its language is `"es"`, different page paths
     * are chosen. If no activity can view the link, a toast is shown instead of crashing.
     */
    private void openWebsite(boolean privacy){android.os.LocaleList locales=Build.VERSION.SDK_INT>=Build.VERSION_CODES.N?getResources().getConfiguration().getLocales():null;String language=locales!=null?locales.get(0).getLanguage():getResources().getConfiguration().locale.getLanguage();boolean spanish="es".equals(language);String path=privacy?(spanish?"privacidad/":"en/privacy/"):(spanish?"?lang=es":"en/");try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.apps.example/apps/print-align/"+path)));}catch(android.content.ActivityNotFoundException ignored){Toast.makeText(this,R.string.no_browser,Toast.LENGTH_SHORT).show();}}
    /**
     * Builds the action sheet for the selected item. The label, the icon and the switch case below
     * share the same index order, so an entry added to one array must be added at the same
     * position in the other two and in the switch.
     */
    private void imageOptions(){ Item i=current(); if(i==null)return; String[] t={getString(i.locked?R.string.text_024:R.string.text_025),getString(R.string.text_026),getString(R.string.text_027),getString(R.string.text_028),getString(R.string.text_029),getString(R.string.text_030),getString(R.string.text_031),getString(R.string.text_032),getString(R.string.text_033),getString(R.string.text_034),getString(R.string.text_035),getString(R.string.text_036),getString(R.string.text_037),getString(R.string.text_038)};
        int[]icons={i.locked?R.drawable.ic_unlock:R.drawable.ic_lock,R.drawable.ic_duplicate,R.drawable.ic_filter,R.drawable.ic_move,R.drawable.ic_front,R.drawable.ic_back_layer,R.drawable.ic_rotate_left,R.drawable.ic_rotate_right,R.drawable.ic_rotate_half,R.drawable.ic_flip_h,R.drawable.ic_flip_v,R.drawable.ic_size,R.drawable.ic_color,R.drawable.ic_crop};
        // The adapter creates a fresh row view for every position and does not reuse `c`, which is
        // acceptable for this fixed list of 14 rows. Rotations pass degrees, and flips pass -1 on
        // one axis to `transform`. Toggling the lock is the only case handled inline, and it still
        // goes through `remember`/`persist` so it can be undone.
        ArrayAdapter<String>ad=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,t){@Override public View getView(int p,View c,android.view.ViewGroup parent){LinearLayout row=new LinearLayout(MainActivity.this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(20),0,dp(20),0);row.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT,dp(38)));ImageView icon=new ImageView(MainActivity.this);icon.setImageResource(icons[p]);icon.setColorFilter(primaryText());row.addView(icon,new LinearLayout.LayoutParams(dp(19),dp(19)));TextView text=new TextView(MainActivity.this);text.setText(t[p]);text.setTextColor(primaryText());text.setTextSize(14);LinearLayout.LayoutParams p2=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p2.leftMargin=dp(14);row.addView(text,p2);return row;}}; AlertDialog d=new AlertDialog.Builder(this).setTitle(getString(R.string.text_039)).setAdapter(ad,(dlg,w)->{switch(w){case 0:remember();i.locked=!i.locked;persist();refresh();break;case 1:duplicate();break;case 2:filters();break;case 3:moveDialog();break;case 4:changeLayer(true);break;case 5:changeLayer(false);break;case 6:transform(-90,1,1);break;case 7:transform(90,1,1);break;case 8:transform(180,1,1);break;case 9:transform(0,-1,1);break;case 10:transform(0,1,-1);break;case 11:sizeDialog();break;case 12:backgroundColor();break;case 13:cropDialog();break;}}).setNeutralButton(getString(R.string.text_040),(dlg,w)->remove()).setNegativeButton(getString(R.string.text_013),null).create();d.setOnShowListener(x->{d.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(0xffc62828);});d.show();}
    /**
     * One row is listed per page, with a check mark on the current one, plus a final row at index
     * `pageCount` that appends a page. Choosing that last row makes `w` equal to the new page's
     * index, so the same `currentPage=w` assignment selects it. Delete is offered only when more
     * than one page exists.
     */
    private void pagesDialog(){String[]names=new String[pageCount+1];for(int i=0;i<pageCount;i++)names[i]=getString(R.string.text_041)+(i+1)+(i==currentPage?" ✓":"");int add=pageCount;names[add]=getString(R.string.text_042);AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle(getString(R.string.text_043)).setItems(names,(d,w)->{if(w==add){remember();pageCount++;}currentPage=w;selected=-1;persist();refresh();}).setNegativeButton(getString(R.string.text_044),null);if(pageCount>1)b.setNeutralButton(getString(R.string.text_045),(d,w)->confirmDeletePage());b.show();}
    /**
     * Walks `items` backwards so that `remove(i)` does not shift entries not yet visited. Items on
     * the deleted page are dropped, and items on later pages move down one: when deleting page 1
     * of 3, page-2 items become page 1. `currentPage` is then clamped so that deleting the last
     * page shows the new last page.
     */
    private void confirmDeletePage(){new AlertDialog.Builder(this).setMessage(getString(R.string.text_046)).setNegativeButton(getString(R.string.text_013),null).setPositiveButton(getString(R.string.text_040),(d,w)->{remember();for(int i=items.size()-1;i>=0;i--){Item item=items.get(i);if(item.page==currentPage)items.remove(i);else if(item.page>currentPage)item.page--;}pageCount--;currentPage=Math.min(currentPage,pageCount-1);selected=-1;persist();refresh();}).show();}
    /**
     * Lays out every item on the current page in a grid and refuses to run if any of them is
     * locked. The column count follows the paper's aspect: 4 items on 210×297 gives
     * ceil(sqrt(4·210/297)) = ceil(1.68) = 2 columns and 2 rows, so each cell is 105×148.5 mm.
     * Each item is scaled uniformly to fit its cell minus 4 mm and centred in it.
     */
    private void arrange(){ ArrayList<Item> pageItems=new ArrayList<>(); for(Item item:items)if(item.page==currentPage){if(item.locked){Toast.makeText(this,getString(R.string.text_047),Toast.LENGTH_LONG).show();return;}pageItems.add(item);} if(pageItems.isEmpty()){Toast.makeText(this,getString(R.string.text_048),Toast.LENGTH_SHORT).show();return;} new AlertDialog.Builder(this).setMessage(getString(R.string.text_049)).setNegativeButton(getString(R.string.text_013),null).setPositiveButton(getString(R.string.text_050),(d,w)->{remember(); int cols=Math.max(1,(int)Math.ceil(Math.sqrt(pageItems.size()*pageW/pageH))), rows=(pageItems.size()+cols-1)/cols; float cw=pageW/cols, ch=pageH/rows; for(int i=0;i<pageItems.size();i++){ Item item=pageItems.get(i); float scale=Math.min((cw-4)/item.w,(ch-4)/item.h); item.w*=scale; item.h*=scale; item.x=(i%cols)*cw+(cw-item.w)/2f; item.y=(i/cols)*ch+(ch-item.h)/2f; } persist(); refresh(); }).show(); }
    /**
     * Swaps orientation per tile while keeping the grid shape. For a 2×1 grid of 420×297, the tile
     * is 210×297; the new `pageW` is 297/1·2 = 594 and `pageH` is 420/2·1 = 210, which gives tiles
     * of 297×210. Item positions are left unchanged.
     */
    private void toggleOrientation(){ remember(); float previousW=pageW; pageW=pageH/matrixRows*matrixCols; pageH=previousW/matrixCols*matrixRows; persist(); refresh(); Toast.makeText(this,getString(pageW/matrixCols>pageH/matrixRows?R.string.text_051:R.string.text_052),Toast.LENGTH_SHORT).show(); }
    /**
     * List order is drawing order, where later entries are drawn on top and hit first. Moving to
     * the end brings an item to the front and moving to index 0 sends it to the back. `selected`
     * follows the item to its new index.
     */
    private void changeLayer(boolean front){ if(current()==null)return; remember(); Item item=items.remove(selected); if(front){items.add(item);selected=items.size()-1;}else{items.add(0,item);selected=0;} persist(); refresh(); }
    /**
     * `setIntent` makes later `getIntent()` calls see the newest intent. A share into a running
     * instance is imported the same way as at launch.
     */
    @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);receive(i);}
    private void pick(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("image/*");i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);startActivityForResult(i,PICK);}
    /**
     * Import results for multiple selection arrive as `ClipData`, and single picks may arrive as
     * `getData()`. Each image calls `add`, and all of them share one `persist()`, so a multi-image
     * pick is undone as a single step.
     */
    @Override protected void onActivityResult(int r,int c,Intent d){super.onActivityResult(r,c,d);if(c!=RESULT_OK||d==null)return;if((r==EXPORT_PDF||r==EXPORT_PNG||r==EXPORT_JPEG||r==EXPORT_WEBP)&&d.getData()!=null){exportTo(d.getData(),r);return;}if(r==PICK_PDF&&d.getData()!=null){selectPdfPage(d.getData());return;}if(r!=PICK)return;if(d.getClipData()!=null)for(int i=0;i<d.getClipData().getItemCount();i++)add(d.getClipData().getItemAt(i).getUri());else if(d.getData()!=null)add(d.getData());persist();refresh();}
    /**
     * Only `ACTION_SEND` and `ACTION_SEND_MULTIPLE` are handled. Clearing the action afterwards
     * means that calling `receive` again with the same intent imports nothing a second time;
     * `onCreate` calls it only when there is no saved instance state.
     */
    private void receive(Intent i){if(i==null)return;String a=i.getAction();if(Intent.ACTION_SEND.equals(a)){Uri u=i.getParcelableExtra(Intent.EXTRA_STREAM);if(u!=null)add(u);}else if(Intent.ACTION_SEND_MULTIPLE.equals(a)){ArrayList<Uri>many=i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);if(many!=null)for(Uri u:many)add(u);}else return;i.setAction(null);persist();refresh();}
    /**
     * Copies the stream into a new private file and decodes it with power-of-two subsampling until
     * both sides are at most 4096 px: a 10000×6000 image gives sample 4, about 2500×1500. The item
     * starts 100 mm wide (or paper width minus 10), keeps the image's aspect, and is shrunk to fit
     * the height if needed. If the scan finds no free spot, items cascade 8 mm per existing item,
     * clamped to the paper. The caller must `persist()` and `refresh()`.
     */
    private void add(Uri uri){ remember(); try{String name=UUID.randomUUID()+".img"; File output=new File(getFilesDir(),name); try(InputStream in=getContentResolver().openInputStream(uri);OutputStream out=new FileOutputStream(output)){if(in==null)throw new IOException(getString(R.string.text_053));byte[]b=new byte[16384];int n;while((n=in.read(b))!=-1)out.write(b,0,n);} BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(output.getPath(),bounds);int sample=1;while(bounds.outWidth/sample>4096||bounds.outHeight/sample>4096)sample*=2;BitmapFactory.Options load=new BitmapFactory.Options();load.inSampleSize=sample;Bitmap loaded=BitmapFactory.decodeFile(output.getPath(),load);if(loaded==null){output.delete();throw new IOException(getString(R.string.text_054));}float w=Math.min(100,pageW-10),h=loaded.getHeight()*w/loaded.getWidth();if(h>pageH-10){h=pageH-10;w=loaded.getWidth()*h/loaded.getHeight();}float x=5,y=5;boolean found=false;/* first spot on the current page, scanned in 5 mm steps, that keeps a 2 mm gap to other items */for(float top=5;top+h<=pageH-5&&!found;top+=5)for(float left=5;left+w<=pageW-5;left+=5){boolean collision=false;for(Item existing:items)if(existing.page==currentPage&&left<existing.x+existing.w+2&&left+w+2>existing.x&&top<existing.y+existing.h+2&&top+h+2>existing.y){collision=true;break;}if(!collision){x=left;y=top;found=true;break;}}if(!found&&!items.isEmpty()){x=Math.min(Math.max(0,pageW-w),5+items.size()*8);y=Math.min(Math.max(0,pageH-h),5+items.size()*8);} Item item=new Item(loaded,name,x,y,w,h);item.page=currentPage;items.add(item);selected=items.size()-1; }catch(Exception e){Toast.makeText(this,getString(R.string.text_055),Toast.LENGTH_LONG).show();}}
    /**
     * Updates every footer control from `selected` and the page state. With a selection, `status`
     * shows the item size, for example 105 mm wide as "10.5" in cm or "4.13" in inches. Without
     * one it shows the page counter, and the page arrows appear only when there is more than one
     * page. It ends by redrawing the sheet and dimming the history buttons.
     */
    private void refresh(){boolean hasSelection=selected>=0&&selected<items.size();status.setText(hasSelection?(imperial?String.format(Locale.getDefault(),"%.2f × %.2f in",items.get(selected).w/25.4f,items.get(selected).h/25.4f):String.format(Locale.getDefault(),"%.1f × %.1f cm",items.get(selected).w/10,items.get(selected).h/10)):getString(R.string.text_041)+(currentPage+1)+" / "+pageCount);if(editSizeIcon!=null)editSizeIcon.setVisibility(hasSelection?View.VISIBLE:View.GONE);if(addPageButton!=null)addPageButton.setVisibility(hasSelection?View.GONE:View.VISIBLE);boolean pageNav=!hasSelection&&pageCount>1;if(previousPageButton!=null){previousPageButton.setVisibility(pageNav?View.VISIBLE:View.INVISIBLE);previousPageButton.setEnabled(currentPage>0);previousPageButton.setAlpha(currentPage>0?1f:.3f);}if(nextPageButton!=null){nextPageButton.setVisibility(pageNav?View.VISIBLE:View.INVISIBLE);nextPageButton.setEnabled(currentPage<pageCount-1);nextPageButton.setAlpha(currentPage<pageCount-1?1f:.3f);}sheet.invalidate();refreshHistory();}
    /**
     * Returns the selected item, or shows a toast and returns null. Callers use it as a guard
     * before acting on the selection.
     */
    private Item current(){if(selected>=0&&selected<items.size())return items.get(selected);Toast.makeText(this,getString(R.string.text_056),Toast.LENGTH_SHORT).show();return null;}
    /**
     * Both fields show the size in the display unit (mm, or inches through `u=25.4`). When the
     * ratio box is checked, each field's watcher rewrites the other from `ratio = w/h`, and
     * `adjusting` stops that write from re-triggering the first watcher. `lastEdited` picks which
     * side wins on confirm. A 100×50 item gives ratio 2, so typing 60 in width sets height to 30.
     * Values above 2000 mm or non-positive values are rejected.
     */
    private void sizeDialog(){Item i=current();if(i==null||!editable(i))return;float u=imperial?25.4f:1f; float ratio=i.w/i.h;LinearLayout box=new LinearLayout(this);box.setPadding(dp(24),dp(8),dp(24),0);box.setOrientation(LinearLayout.VERTICAL);EditText w=new EditText(this);w.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);w.setHint(getString(imperial?R.string.text_057:R.string.text_058));w.setText(String.format(Locale.US,"%.2f",i.w/u));box.addView(w);EditText h=new EditText(this);h.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);h.setHint(getString(imperial?R.string.text_059:R.string.text_060));h.setText(String.format(Locale.US,"%.2f",i.h/u));box.addView(h); CheckBox ratioBox=new CheckBox(this);ratioBox.setText(getString(R.string.text_061));ratioBox.setChecked(true);box.addView(ratioBox);final boolean[] adjusting={false};final EditText[] lastEdited={w};TextWatcher widthWatcher=new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int x,int c,int after){}@Override public void onTextChanged(CharSequence s,int x,int b,int c){} @Override public void afterTextChanged(Editable s){if(adjusting[0])return;lastEdited[0]=w;if(!ratioBox.isChecked())return;try{float value=Float.parseFloat(s.toString().replace(',','.'));if(value<=0||Float.isNaN(value)||Float.isInfinite(value))return;adjusting[0]=true;h.setText(String.format(Locale.US,"%.2f",value/ratio));}catch(NumberFormatException ignored){}finally{adjusting[0]=false;}}};TextWatcher heightWatcher=new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int x,int c,int after){}@Override public void onTextChanged(CharSequence s,int x,int b,int c){} @Override public void afterTextChanged(Editable s){if(adjusting[0])return;lastEdited[0]=h;if(!ratioBox.isChecked())return;try{float value=Float.parseFloat(s.toString().replace(',','.'));if(value<=0||Float.isNaN(value)||Float.isInfinite(value))return;adjusting[0]=true;w.setText(String.format(Locale.US,"%.2f",value*ratio));}catch(NumberFormatException ignored){}finally{adjusting[0]=false;}}};w.addTextChangedListener(widthWatcher);h.addTextChangedListener(heightWatcher);ratioBox.setOnCheckedChangeListener((buttonView,checked)->{if(checked){if(lastEdited[0]==w)widthWatcher.afterTextChanged(w.getText());else heightWatcher.afterTextChanged(h.getText());}});AlertDialog d=new AlertDialog.Builder(this).setTitle(getString(R.string.text_062)).setView(box).setNegativeButton(getString(R.string.text_013),null).setPositiveButton(getString(R.string.text_063),null).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{float newWidth=Float.parseFloat(w.getText().toString().replace(',','.'))*u,newHeight=Float.parseFloat(h.getText().toString().replace(',','.'))*u;if(newWidth<=0||newHeight<=0||newWidth>2000||newHeight>2000||Float.isNaN(newWidth)||Float.isNaN(newHeight)||Float.isInfinite(newWidth)||Float.isInfinite(newHeight))throw new NumberFormatException();if(ratioBox.isChecked()){if(lastEdited[0]==w)newHeight=newWidth/ratio;else newWidth=newHeight*ratio;}remember();i.w=newWidth;i.h=newHeight;clamp(i);persist();refresh();d.dismiss();}catch(NumberFormatException e){Toast.makeText(this,getString(R.string.text_064),Toast.LENGTH_SHORT).show();}}));d.show();}
    /**
     * The copy shares the source's `Bitmap` object and file name, so both items point to the same
     * image until one of them is edited. Edits go through `saveBitmap`, which writes a new file.
     * It is offset 5 mm down and right and then clamped.
     */
    private void duplicate(){ Item source=current(); if(source==null)return; remember(); Item copy=new Item(source.bitmap,source.file,source.x+5,source.y+5,source.w,source.h); copy.page=source.page; clamp(copy); items.add(copy); selected=items.size()-1; persist(); refresh(); }
    /**
     * Writes the bitmap as a new PNG under a random name and points the item at it. The previous
     * file is never deleted here, so undo snapshots that still name it can reload it. It returns
     * false, leaving the item unchanged, when the write fails.
     */
    private boolean saveBitmap(Item i,Bitmap b){ try{ String name=UUID.randomUUID()+".png"; File output=new File(getFilesDir(),name); try(FileOutputStream out=new FileOutputStream(output)){if(!b.compress(Bitmap.CompressFormat.PNG,100,out))throw new IOException();} i.bitmap=b;i.file=name;return true; }catch(Exception e){Toast.makeText(this,getString(R.string.text_065),Toast.LENGTH_SHORT).show();return false;} }
    /**
     * Scales first and then rotates, so flips (-1 on one axis) and quarter turns can share one
     * call. Only ±90° swaps the physical width and height, which keeps the item's on-paper size
     * matched to the rotated pixels. If saving fails, the undo snapshot is already pushed, but the
     * item is unchanged.
     */
    private void transform(int degrees,float flipX,float flipY){ Item i=current(); if(i==null||!editable(i))return; remember(); try{Matrix matrix=new Matrix();matrix.postScale(flipX,flipY);matrix.postRotate(degrees);Bitmap transformed=Bitmap.createBitmap(i.bitmap,0,0,i.bitmap.getWidth(),i.bitmap.getHeight(),matrix,true);if(saveBitmap(i,transformed)){if(Math.abs(degrees)==90){float width=i.w;i.w=i.h;i.h=width;}persist();refresh();}}catch(Exception e){Toast.makeText(this,getString(R.string.text_066),Toast.LENGTH_SHORT).show();} }
    /**
     * Locked items refuse geometry and pixel edits, with a toast. Toggling the lock itself does
     * not check this.
     */
    private boolean editable(Item i){ if(!i.locked)return true; Toast.makeText(this,getString(R.string.text_067),Toast.LENGTH_SHORT).show(); return false; }
    /**
     * Positions are typed in millimetres from the paper's top-left, whatever the imperial setting,
     * and can be negative. `clamp` pulls them back onto the paper when `lockBounds` is on. Any
     * parse error shows a toast, but only after `remember()` has run.
     */
    private void moveDialog(){ Item i=current(); if(i==null||!editable(i))return; LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(24),0,dp(24),0); EditText x=numberField(getString(R.string.text_068),i.x),y=numberField(getString(R.string.text_069),i.y); form.addView(x);form.addView(y); new AlertDialog.Builder(this).setTitle(getString(R.string.text_028)).setView(form).setNegativeButton(getString(R.string.text_013),null).setPositiveButton(getString(R.string.text_063),(d,w)->{try{remember();i.x=Float.parseFloat(x.getText().toString().replace(',','.'));i.y=Float.parseFloat(y.getText().toString().replace(',','.'));clamp(i);persist();refresh();}catch(Exception e){Toast.makeText(this,getString(R.string.text_070),Toast.LENGTH_SHORT).show();}}).show(); }
    private EditText numberField(String hint,float value){EditText e=new EditText(this);e.setHint(hint);e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL|android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);e.setText(String.format(Locale.US,"%.1f",value));return e;}
    private void filters(){ Item item=current(); if(item==null||!editable(item))return; String[] names={getString(R.string.text_071),getString(R.string.text_072),getString(R.string.text_073),getString(R.string.text_074)}; new AlertDialog.Builder(this).setTitle(getString(R.string.text_075)).setItems(names,(d,w)->filterControls(item,w)).setNegativeButton(getString(R.string.text_013),null).show(); }
    /**
     * Colour matrix per filter type: 0 removes saturation, 1 scales saturation by `factor`, and 2
     * inverts each channel to 255 minus its value. Type 3 scales the channels by `factor` around
     * mid-grey and adds `bright`. Its offset `128·(1−factor)+bright` keeps the value 128 fixed
     * when `bright` is 0: with factor 1.5 and bright 20 the offset is −64+20 = −44.
     */
    private ColorMatrix filterMatrix(int type,float factor,float bright){ColorMatrix cm=new ColorMatrix();if(type==0)cm.setSaturation(0);else if(type==1)cm.setSaturation(factor);else if(type==2)cm.set(new float[]{-1,0,0,0,255,0,-1,0,0,255,0,0,-1,0,255,0,0,0,1,0});else{float o=128*(1-factor)+bright;cm.set(new float[]{factor,0,0,0,o,0,factor,0,0,o,0,0,factor,0,o,0,0,0,1,0});}return cm; }
    /**
     * Live preview dialog for one filter type. The preview height is 38% of the screen height (at
     * most 340dp), limited to the height the bitmap needs at full dialog width, and never below
     * 120dp. Both sliders run 0–200 and start at 100. For type 1 the primary slider is the
     * saturation factor (progress/100). For type 3 the primary slider is the −100..100 offset and
     * the secondary is the factor. The confirm button computes the same `factor` and `bright` as
     * `update` and calls `applyFilter`.
     */
    private void filterControls(Item item,int type){ LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); ImageView preview=new ImageView(this); preview.setImageBitmap(item.bitmap); preview.setAdjustViewBounds(true); preview.setScaleType(ImageView.ScaleType.FIT_CENTER); preview.setBackgroundColor(darkMode?0xff222529:0xffeeeeee); int previewHeight=Math.min(dp(340),(int)(getResources().getDisplayMetrics().heightPixels*.38f)); previewHeight=Math.max(dp(120),Math.min(previewHeight,Math.round((getResources().getDisplayMetrics().widthPixels-dp(64))*(float)item.bitmap.getHeight()/item.bitmap.getWidth()))); box.addView(preview,new LinearLayout.LayoutParams(MATCH_PARENT,previewHeight)); LinearLayout controls=new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL); controls.setPadding(dp(20),dp(8),dp(20),0); box.addView(controls); SeekBar primary=new SeekBar(this);primary.setMax(200);primary.setProgress(100); SeekBar secondary=new SeekBar(this);secondary.setMax(200);secondary.setProgress(100); TextView primaryLabel=new TextView(this), secondaryLabel=new TextView(this); primaryLabel.setGravity(Gravity.END); secondaryLabel.setGravity(Gravity.END); if(type==1||type==3){TextView title=new TextView(this);title.setText(getString(type==1?R.string.text_072:R.string.text_076));title.setTextColor(primaryText());controls.addView(title);controls.addView(primary);controls.addView(primaryLabel);} if(type==3){TextView title=new TextView(this);title.setText(getString(R.string.text_077));title.setTextColor(primaryText());controls.addView(title);controls.addView(secondary);controls.addView(secondaryLabel);} Runnable update=()->{float factor=type==1?primary.getProgress()/100f:(type==3?secondary.getProgress()/100f:1f);float bright=type==3?(primary.getProgress()-100):0;preview.setColorFilter(new ColorMatrixColorFilter(filterMatrix(type,factor,bright)));primaryLabel.setText((type==1?primary.getProgress():primary.getProgress()-100)+" %");secondaryLabel.setText((secondary.getProgress()-100)+" %");}; SeekBar.OnSeekBarChangeListener listener=new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean f){update.run();}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}}; primary.setOnSeekBarChangeListener(listener);secondary.setOnSeekBarChangeListener(listener); ColorStateList seekTint=ColorStateList.valueOf(0xff55b83f); primary.setProgressTintList(seekTint); primary.setThumbTintList(seekTint); secondary.setProgressTintList(seekTint); secondary.setThumbTintList(seekTint); update.run(); String[] names={getString(R.string.text_071),getString(R.string.text_072),getString(R.string.text_073),getString(R.string.text_074)}; new AlertDialog.Builder(this).setTitle(names[type]).setView(box).setNegativeButton(getString(R.string.text_013),null).setPositiveButton(getString(R.string.text_063),(d,w)->{float factor=type==1?primary.getProgress()/100f:(type==3?secondary.getProgress()/100f:1f);float bright=type==3?(primary.getProgress()-100):0;applyFilter(item,type,factor,bright);}).show(); }
    /**
     * Bakes the filter into a new ARGB bitmap of the same size by drawing the old one through the
     * colour filter. The result is saved as a new file, so the original pixels stay available to
     * undo.
     */
    private void applyFilter(Item item,int type,float factor,float bright){ remember(); try{Bitmap c=Bitmap.createBitmap(item.bitmap.getWidth(),item.bitmap.getHeight(),Bitmap.Config.ARGB_8888);Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);paint.setColorFilter(new ColorMatrixColorFilter(filterMatrix(type,factor,bright)));new Canvas(c).drawBitmap(item.bitmap,0,0,paint);if(saveBitmap(item,c)){persist();refresh();}}catch(Exception e){Toast.makeText(this,getString(R.string.text_078),Toast.LENGTH_SHORT).show();} }
    /**
     * Flattens the image onto a solid colour: the colour fills a new bitmap first and the old
     * image is drawn on top, so only transparent areas take the chosen colour.
     */
    private void backgroundColor(){ Item item=current(); if(item==null||!editable(item))return; String[] names={getString(R.string.text_079),getString(R.string.text_080),getString(R.string.text_081)};int[]colors={0xffffffff,0xff000000,0xffcccccc}; new AlertDialog.Builder(this).setTitle(getString(R.string.text_037)).setItems(names,(d,w)->{if(w==3){Toast.makeText(this,getString(R.string.text_082),Toast.LENGTH_SHORT).show();return;}remember();Bitmap c=Bitmap.createBitmap(item.bitmap.getWidth(),item.bitmap.getHeight(),Bitmap.Config.ARGB_8888);Canvas canvas=new Canvas(c);canvas.drawColor(colors[w]);canvas.drawBitmap(item.bitmap,0,0,null);if(saveBitmap(item,c)){persist();refresh();}}).setNegativeButton(getString(R.string.text_013),null).show(); }
    /**
     * The dialog is rebuilt each time it opens, so every row shows the current value. The unit row
     * dismisses and reopens it to refresh its text. The orientation switch calls
     * `toggleOrientation` only when its state differs from the current tile's landscape state.
     * The label and theme changes need a `recreate()`, so they set `reopenSettings` to bring the
     * dialog back.
     */
    private void settings(){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(20),dp(4),dp(20),dp(4));ScrollView scroll=new ScrollView(this);scroll.setFillViewport(false);scroll.addView(box);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(getString(R.string.text_020)).setView(scroll).setPositiveButton(getString(R.string.text_044),null).create();settingLink(box,getString(R.string.text_083),String.format(Locale.getDefault(),"%.0f × %.0f mm",pageW,pageH),()->{dialog.dismiss();paper();});settingLink(box,getString(R.string.text_084),getString(imperial?R.string.text_085:R.string.text_086),()->{imperial=!imperial;persist();refresh();dialog.dismiss();settings();});settingSwitch(box,getString(R.string.text_087),pageW/matrixCols>pageH/matrixRows,(buttonView,checked)->{if((pageW/matrixCols>pageH/matrixRows)!=checked)toggleOrientation();});settingSwitch(box,getString(R.string.text_088),lockBounds,(buttonView,checked)->{lockBounds=checked;persist();});settingSwitch(box,getString(R.string.text_089),limitDimensions,(buttonView,checked)->{limitDimensions=checked;persist();});settingSwitch(box,getString(R.string.text_090),showButtonLabels,(buttonView,checked)->{if(showButtonLabels!=checked){getSharedPreferences("appearance",MODE_PRIVATE).edit().putBoolean("show_button_labels",checked).apply();reopenSettings=true; dialog.dismiss(); recreate();}});TextView[] qualityValue=new TextView[1];qualityValue[0]=settingLink(box,getString(R.string.text_091),exportDpi+getString(R.string.text_092),()->qualityDialog(qualityValue[0]));String currentTheme=getSharedPreferences("appearance",MODE_PRIVATE).getString("theme","auto");settingLink(box,getString(R.string.text_093),getString("light".equals(currentTheme)?R.string.text_094:"dark".equals(currentTheme)?R.string.text_095:R.string.text_096),()->themeDialog(dialog));dialog.show();}
    /**
     * Adds a clickable title/value row and returns the value `TextView`, so the caller can update
     * it later, as the quality row does.
     */
    private TextView settingLink(LinearLayout box,String title,String value,Runnable action){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setMinimumHeight(dp(52));TextView label=new TextView(this);label.setText(title);label.setTextSize(14);label.setTextColor(primaryText());row.addView(label,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));TextView detail=new TextView(this);detail.setText(value);detail.setTextSize(13);detail.setTextColor(secondaryText());row.addView(detail);row.setOnClickListener(v->action.run());box.addView(row);return detail;}
    private void settingSwitch(LinearLayout box,String title,boolean checked,CompoundButton.OnCheckedChangeListener listener){Switch s=new Switch(this);s.setText(title);s.setTextSize(14);s.setTextColor(primaryText());s.setMinHeight(dp(52));s.setMinimumHeight(dp(52));s.setChecked(checked);int[][] states={new int[]{android.R.attr.state_checked},new int[]{}}; s.setThumbTintList(new ColorStateList(states,new int[]{0xff69cb4b,0xffeeeeee})); s.setTrackTintList(new ColorStateList(states,new int[]{0xff9dcf89,0xffbdbdbd})); s.setOnCheckedChangeListener(listener);box.addView(s,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));}
    private boolean showButtonLabels;
    private int primaryText(){return darkMode?0xffeeeeee:0xff222222;}
    private int secondaryText(){return darkMode?0xffbdbdbd:0xff777777;}
    /**
     * Describes one tile, not the whole grid, followed by the grid shape. A 420×297 sheet at 2×1
     * reads as 210 × 297 mm · 2 × 1, or as inches to two decimals in imperial mode.
     */
    private String paperLabel(){ float pieceW=pageW/matrixCols, pieceH=pageH/matrixRows; return (imperial?String.format(Locale.getDefault(),"%.2f × %.2f in",pieceW/25.4f,pieceH/25.4f):String.format(Locale.getDefault(),"%s × %s mm",mmText(pieceW),mmText(pieceH)))+" · "+matrixCols+" × "+matrixRows; }
    /**
     * Prints whole millimetres without decimals when the value is within 0.01 of an integer, and
     * one decimal otherwise: 210.004 gives "210" and 215.9 gives "215.9".
     */
    private String mmText(float value){ return Math.abs(value-Math.round(value))<.01?String.format(Locale.getDefault(),"%.0f",value):String.format(Locale.getDefault(),"%.1f",value); }
    /**
     * Runs two independent steps. With `limitDimensions` on, an item larger than the paper is
     * scaled uniformly to fit: 300×100 on 210×297 scales by min(0.7, 2.97) to 210×70. With
     * `lockBounds` on, the position is then kept between 0 and paper minus size, and it becomes 0
     * when the item is still larger.
     */
    private void clamp(Item i){ if(limitDimensions&&(i.w>pageW||i.h>pageH)){ float scale=Math.min(pageW/i.w,pageH/i.h); i.w*=scale; i.h*=scale; } if(!lockBounds)return; i.x=Math.max(0,Math.min(i.x,Math.max(0,pageW-i.w)));i.y=Math.max(0,Math.min(i.y,Math.max(0,pageH-i.h))); }
    /**
     * Style toggle whose only on/off feedback is its alpha, full when checked and 45% otherwise.
     * It shows the same label in both states.
     */
    private ToggleButton styleToggle(String label,String description){ToggleButton b=new ToggleButton(this);b.setAllCaps(false);b.setTextOn(label);b.setTextOff(label);b.setText(label);b.setTextSize(18);b.setTextColor(0xff4eaf3a);b.setBackgroundColor(Color.TRANSPARENT);b.setContentDescription(description);b.setAlpha(.45f);b.setOnCheckedChangeListener((v,checked)->b.setAlpha(checked?1f:.45f));return b;}
    /**
     * Colour picker popup laid out as a 5×5 grid of swatches. The choice is passed back through
     * the one-element `selectedColor` array, which the caller also reads. The chosen colour is
     * also painted onto `preview`.
     */
    private void showTextPalette(View anchor,int[] selectedColor,View preview){ int[]palette={0xff000000,0xff555555,0xfff44336,0xffe91e63,0xffff2181,0xff9c27b0,0xff673ab7,0xff3f51b5,0xff2196f3,0xff03a9f4,0xff00bcd4,0xff009688,0xff4caf50,0xff8bc34a,0xffcddc39,0xffffeb3b,0xffffc107,0xffff9800,0xff795548,0xff607d8b,0xff9e9e9e,0xffbdbdbd,0xffe0e0e0,0xffeeeeee,0xffffffff}; GridLayout grid=new GridLayout(this); grid.setColumnCount(5); grid.setBackgroundColor(Color.WHITE); PopupWindow popup=new PopupWindow(grid,dp(200),dp(200),true); popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE)); popup.setOutsideTouchable(true); popup.setElevation(dp(6)); for(int color:palette){View c=new View(this);c.setBackgroundColor(color);c.setContentDescription(String.format(Locale.US,"Color #%06X",(0xffffff&color)));c.setOnClickListener(v->{selectedColor[0]=color;preview.setBackgroundColor(color);popup.dismiss();});GridLayout.LayoutParams p=new GridLayout.LayoutParams();p.width=dp(40);p.height=dp(40);grid.addView(c,p);} popup.showAsDropDown(anchor); }
    /**
     * Renders the typed text once into a bitmap 110 px tall, at text size 80 with its baseline at
     * 85 and 10 px side padding. The width is the measured text plus 20, kept between 2 and 4096.
     * The item is 100 mm wide (or paper width minus 10) with its height in proportion: a 400 px
     * wide bitmap gives 100×27.5 mm. Empty or blank input adds nothing, and the item is added only
     * after its PNG is saved.
     */
    private void addText(){LinearLayout form=new LinearLayout(this);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(dp(20),dp(6),dp(20),0);final int[]textColor={0xff000000};LinearLayout options=new LinearLayout(this);options.setGravity(Gravity.CENTER_VERTICAL);TextView picker=new TextView(this);picker.setBackgroundColor(textColor[0]);picker.setContentDescription(getString(R.string.text_099));LinearLayout.LayoutParams pickerP=new LinearLayout.LayoutParams(dp(40),dp(40));pickerP.rightMargin=dp(8);options.addView(picker,pickerP);picker.setOnClickListener(v->showTextPalette(picker,textColor,picker));ToggleButton bold=styleToggle("B",getString(R.string.text_100)),italic=styleToggle("I",getString(R.string.text_101)),underline=styleToggle("U",getString(R.string.text_102)),strike=styleToggle("S",getString(R.string.text_103));bold.setTypeface(Typeface.DEFAULT,Typeface.BOLD);italic.setTypeface(Typeface.DEFAULT,Typeface.ITALIC);underline.setPaintFlags(underline.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);strike.setPaintFlags(strike.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);for(ToggleButton t:new ToggleButton[]{bold,italic,underline,strike})options.addView(t,new LinearLayout.LayoutParams(dp(40),dp(40)));form.addView(options); EditText input=new EditText(this);input.setHint(getString(R.string.text_104));input.setSingleLine(true);form.addView(input); new AlertDialog.Builder(this).setTitle(getString(R.string.text_105)).setView(form).setNegativeButton(getString(R.string.text_013),null).setPositiveButton(getString(R.string.text_014),(dlg,w)->{String text=input.getText().toString().trim(); if(text.isEmpty())return; remember(); Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);p.setColor(textColor[0]);p.setUnderlineText(underline.isChecked());p.setStrikeThruText(strike.isChecked());p.setTextSize(80);p.setTypeface(Typeface.create(Typeface.DEFAULT,(bold.isChecked()?Typeface.BOLD:0)|(italic.isChecked()?Typeface.ITALIC:0)));int width=Math.max(2,Math.min(4096,(int)Math.ceil(p.measureText(text))+20));Bitmap b=Bitmap.createBitmap(width,110,Bitmap.Config.ARGB_8888);new Canvas(b).drawText(text,10,85,p);Item item=new Item(b,"",5,5,Math.min(100,pageW-10),Math.min(100,pageW-10)*110f/width);if(saveBitmap(item,b)){item.page=currentPage;items.add(item);selected=items.size()-1;persist();refresh();} }).show();}
    private ImageButton cropTool(int icon,String description,View.OnClickListener click){ImageButton b=new ImageButton(this);b.setImageResource(icon);b.setBackgroundColor(Color.TRANSPARENT);b.setPadding(dp(10),dp(10),dp(10),dp(10));b.setContentDescription(description);b.setOnClickListener(click);b.setLayoutParams(new LinearLayout.LayoutParams(dp(44),dp(48)));return b;}
    /**
     * Full-screen crop editor. It works on `working[0]` and on `physical` (the item's mm size),
     * and rotation swaps the two physical sides. Nothing touches the item until the done action.
     * That action converts the pixel crop into mm through the physical-per-pixel ratio: with
     * 100×50 mm over 1000×500 px, a crop at (200,100) sized 600×300 moves the item by 20×10 mm and
     * makes it 60×30 mm. Crops under 2 px on either side are refused.
     */
    private void cropDialog(){Item item=current();if(item==null||!editable(item))return;Bitmap[] working={item.bitmap};float[] physical={item.w,item.h};Dialog dialog=new Dialog(this,darkMode?android.R.style.Theme_Material_NoActionBar:android.R.style.Theme_Material_Light_NoActionBar);LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xff202124);LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setBackgroundColor(darkMode?0xff34383d:0xff919191);bar.addView(cropTool(R.drawable.ic_back,getString(R.string.text_106),v->dialog.dismiss()));View spacer=new View(this);bar.addView(spacer,new LinearLayout.LayoutParams(0,1,1));CropView crop=new CropView(this,working[0]);bar.addView(cropTool(R.drawable.ic_rotate_right,getString(R.string.text_032),v->{try{Matrix m=new Matrix();m.postRotate(90);working[0]=Bitmap.createBitmap(working[0],0,0,working[0].getWidth(),working[0].getHeight(),m,true);float oldWidth=physical[0];physical[0]=physical[1];physical[1]=oldWidth;crop.setBitmap(working[0]);}catch(Exception e){Toast.makeText(this,getString(R.string.text_107),Toast.LENGTH_SHORT).show();}}));bar.addView(cropTool(R.drawable.ic_flip_h,getString(R.string.text_034),v->{try{Matrix m=new Matrix();m.postScale(-1,1);crop.setBitmap(working[0]=Bitmap.createBitmap(working[0],0,0,working[0].getWidth(),working[0].getHeight(),m,true));}catch(Exception e){Toast.makeText(this,getString(R.string.text_108),Toast.LENGTH_SHORT).show();}}));ImageButton ratio=cropTool(R.drawable.ic_unlock,getString(R.string.text_109),null);ratio.setOnClickListener(v->{crop.setRatioLocked(!crop.ratioLocked);ratio.setImageResource(crop.ratioLocked?R.drawable.ic_lock:R.drawable.ic_unlock);ratio.setContentDescription(getString(crop.ratioLocked?R.string.text_110:R.string.text_109));Toast.makeText(this,getString(crop.ratioLocked?R.string.text_111:R.string.text_112),Toast.LENGTH_SHORT).show();});bar.addView(ratio);TextView done=new TextView(this);done.setText(getString(R.string.text_113));done.setTextColor(Color.WHITE);done.setTextSize(14);done.setGravity(Gravity.CENTER);done.setPadding(dp(10),0,dp(14),0);done.setOnClickListener(new CropClickListener(this,crop,working,item,physical,dialog));bar.addView(done,new LinearLayout.LayoutParams(WRAP_CONTENT,dp(48)));root.addView(bar,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));root.addView(crop,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){dialog.getWindow().setDecorFitsSystemWindows(false);
    // The same edge-to-edge inset handling as the main window. The layout is set to fill the
    // screen after `show()`, once the dialog window exists.
    root.setOnApplyWindowInsetsListener((v, insets) -> {Insets ins = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());v.setPadding(ins.left, ins.top, ins.right, ins.bottom);return insets;});}dialog.setContentView(root);dialog.getWindow().setStatusBarColor(darkMode ? 0xff17191b : 0xff777777);dialog.getWindow().setNavigationBarColor(0xff202124);dialog.show();dialog.getWindow().setLayout(MATCH_PARENT,MATCH_PARENT);root.requestApplyInsets();}
    /**
     * The crop editor's done action, which `CropClickListener` forwards here with what the
     * dialog captured.
     */
    void handleCropDialogClick(CropView crop,Bitmap[] working,Item item,float[] physical,Dialog dialog,View view){Rect c=crop.pixelRect();if(c.width()<2||c.height()<2){Toast.makeText(this,getString(R.string.text_114),Toast.LENGTH_SHORT).show();return;}try{int originalWidth=working[0].getWidth(),originalHeight=working[0].getHeight();Bitmap cropped=Bitmap.createBitmap(working[0],c.left,c.top,c.width(),c.height());remember();if(saveBitmap(item,cropped)){item.x+=physical[0]*c.left/originalWidth;item.y+=physical[1]*c.top/originalHeight;item.w=physical[0]*c.width()/originalWidth;item.h=physical[1]*c.height()/originalHeight;persist();refresh();dialog.dismiss();}}catch(Exception e){Toast.makeText(this,getString(R.string.text_115),Toast.LENGTH_SHORT).show();}}
    /**
     * Crop selection view. `selection` is kept in fractions 0–1 of the bitmap, so it stays valid
     * whatever the on-screen scale. `image` is the bitmap's on-screen rectangle from the last
     * `onDraw`, and touch handling depends on it.
     */
    class CropView extends View {
        /**
         * `mode` combines edge bits (LEFT, TOP, RIGHT and BOTTOM can pair up as corners) or holds
         * MOVE or NEW alone. `start` and `x`/`y` hold the selection and the normalised touch point
         * from `ACTION_DOWN`, and every move is computed from them, not incrementally.
         */
        private static final int LEFT=1,TOP=2,RIGHT=4,BOTTOM=8,MOVE=16,NEW=32; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final RectF selection=new RectF(0,0,1,1),image=new RectF(),start=new RectF();Bitmap bitmap;int mode;float x,y;boolean ratioLocked;
        CropView(Context c,Bitmap b){super(c);bitmap=b;setContentDescription(getString(R.string.text_116));}
        /**
         * A new bitmap resets the selection to the whole image, because the old fractions no
         * longer refer to the same pixels after a rotate or flip.
         */
        void setBitmap(Bitmap b){bitmap=b;selection.set(0,0,1,1);invalidate();}
        void setRatioLocked(boolean lock){ratioLocked=lock;invalidate();}
        /**
         * Fits the bitmap inside a 12dp margin and centres it. The area outside the selection is
         * darkened with four rectangles (above, below, left, right) instead of one overlay, so the
         * selection stays undimmed. An outline and L-shaped corner marks of 14dp are drawn over
         * it.
         */
        protected void onDraw(Canvas c){super.onDraw(c);if(bitmap==null||getWidth()<=0||getHeight()<=0)return;float scale=Math.min((getWidth()-dp(12)*2f)/bitmap.getWidth(),(getHeight()-dp(12)*2f)/bitmap.getHeight());if(scale<=0)return;float w=bitmap.getWidth()*scale,h=bitmap.getHeight()*scale;image.set((getWidth()-w)/2,(getHeight()-h)/2,(getWidth()+w)/2,(getHeight()+h)/2);p.setColor(Color.WHITE);p.setStyle(Paint.Style.FILL);c.drawBitmap(bitmap,null,image,p);float l=image.left+selection.left*w,t=image.top+selection.top*h,r=image.left+selection.right*w,b=image.top+selection.bottom*h;p.setColor(0x99000000);c.drawRect(image.left,image.top,image.right,t,p);c.drawRect(image.left,b,image.right,image.bottom,p);c.drawRect(image.left,t,l,b,p);c.drawRect(r,t,image.right,b,p);p.setColor(Color.WHITE);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(1.5f));c.drawRect(l,t,r,b,p);p.setStrokeWidth(dp(3));float arm=dp(14);c.drawLine(l,t,l+arm,t,p);c.drawLine(l,t,l,t+arm,p);c.drawLine(r,t,r-arm,t,p);c.drawLine(r,t,r,t+arm,p);c.drawLine(l,b,l+arm,b,p);c.drawLine(l,b,l,b-arm,p);c.drawLine(r,b,r-arm,b,p);c.drawLine(r,b,r,b-arm,p);p.setStyle(Paint.Style.FILL);}
        /**
         * Maps a screen coordinate to a 0–1 fraction of the image, clamped, so drags past the
         * image edge pin to it.
         */
        private float norm(float value,float origin,float size){return Math.max(0,Math.min(1,(value-origin)/size));}
        private float bound(float value,float minimum,float maximum){return Math.max(minimum,Math.min(maximum,value));}
        /**
         * On down, edges within 26dp are hit, with left taking precedence over right and top over
         * bottom. A touch near two edges makes a corner. Otherwise a touch inside moves the
         * selection and one outside draws a new one. On move and up, the minimum size is 2 px or
         * 0.5% of the image, whichever is larger. MOVE limits the delta so the box stays in 0–1.
         * An unlocked NEW spans the anchor and the finger. A locked NEW grows the previous box's
         * shape from the anchor, and a locked edge drag goes to `resizeLocked`.
         */
        public boolean onTouchEvent(MotionEvent e){if(image.width()<=0||image.height()<=0)return true;float fx=norm(e.getX(),image.left,image.width()),fy=norm(e.getY(),image.top,image.height());switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:x=fx;y=fy;start.set(selection);float l=image.left+selection.left*image.width(),r=image.left+selection.right*image.width(),t=image.top+selection.top*image.height(),b=image.top+selection.bottom*image.height(),touch=dp(26);mode=0;if(Math.abs(e.getX()-l)<=touch&&e.getY()>=t-touch&&e.getY()<=b+touch)mode|=LEFT;else if(Math.abs(e.getX()-r)<=touch&&e.getY()>=t-touch&&e.getY()<=b+touch)mode|=RIGHT;if(Math.abs(e.getY()-t)<=touch&&e.getX()>=l-touch&&e.getX()<=r+touch)mode|=TOP;else if(Math.abs(e.getY()-b)<=touch&&e.getX()>=l-touch&&e.getX()<=r+touch)mode|=BOTTOM;if(mode==0)mode=e.getX()>=l&&e.getX()<=r&&e.getY()>=t&&e.getY()<=b?MOVE:NEW;break;case MotionEvent.ACTION_MOVE:case MotionEvent.ACTION_UP:float minW=Math.max(.005f,2f/bitmap.getWidth()),minH=Math.max(.005f,2f/bitmap.getHeight());if(mode==MOVE){float dx=bound(fx-x,-start.left,1-start.right),dy=bound(fy-y,-start.top,1-start.bottom);selection.set(start.left+dx,start.top+dy,start.right+dx,start.bottom+dy);}else if(mode==NEW){float dx=fx-x,dy=fy-y;if(ratioLocked&&start.width()>0&&start.height()>0){float availableX=dx<0?x:1-x,availableY=dy<0?y:1-y;float maximum=Math.min(availableX/start.width(),availableY/start.height());float minimum=Math.max(minW/start.width(),minH/start.height());float scale=bound(Math.max(Math.abs(dx)/start.width(),Math.abs(dy)/start.height()),Math.min(minimum,maximum),maximum);float w=start.width()*scale,h=start.height()*scale;selection.set(dx<0?x-w:x,dy<0?y-h:y,dx<0?x:x+w,dy<0?y:y+h);}else selection.set(Math.min(x,fx),Math.min(y,fy),Math.min(1,Math.max(Math.min(x,fx)+minW,Math.max(x,fx))),Math.min(1,Math.max(Math.min(y,fy)+minH,Math.max(y,fy))));}else if(ratioLocked)resizeLocked(fx,fy,minW,minH);else{float dx=fx-x,dy=fy-y,left=start.left,right=start.right,top=start.top,bottom=start.bottom;if((mode&LEFT)!=0)left=bound(start.left+dx,0,right-minW);if((mode&RIGHT)!=0)right=bound(start.right+dx,left+minW,1);if((mode&TOP)!=0)top=bound(start.top+dy,0,bottom-minH);if((mode&BOTTOM)!=0)bottom=bound(start.bottom+dy,top+minH,1);selection.set(left,top,right,bottom);}invalidate();break;}return true;}
        /* resizes around the opposite edge (or the centre for an untouched axis) keeping the starting aspect ratio */
        private void resizeLocked(float fx,float fy,float minW,float minH){float sw=start.width(),sh=start.height();if(sw<=0||sh<=0)return;boolean usesX=(mode&(LEFT|RIGHT))!=0,usesY=(mode&(TOP|BOTTOM))!=0;float anchorX=(mode&LEFT)!=0?start.right:((mode&RIGHT)!=0?start.left:start.centerX()),anchorY=(mode&TOP)!=0?start.bottom:((mode&BOTTOM)!=0?start.top:start.centerY());float dx=fx-x,dy=fy-y,horizontal=usesX?Math.max(0,(sw+((mode&LEFT)!=0?-dx:dx))/sw):1,vertical=usesY?Math.max(0,(sh+((mode&TOP)!=0?-dy:dy))/sh):1,scale=(usesX&&usesY)?(Math.abs(horizontal-1)>Math.abs(vertical-1)?horizontal:vertical):(usesX?horizontal:vertical);float maxX=usesX?((mode&LEFT)!=0?anchorX:1-anchorX):Math.min(anchorX,1-anchorX)*2;float maxY=usesY?((mode&TOP)!=0?anchorY:1-anchorY):Math.min(anchorY,1-anchorY)*2;float maxScale=Math.min(maxX/sw,maxY/sh);float minimum=Math.min(Math.max(minW/sw,minH/sh),maxScale);scale=bound(scale,minimum,maxScale);float width=sw*scale,height=sh*scale;float left=usesX?((mode&LEFT)!=0?anchorX-width:anchorX):anchorX-width/2,top=usesY?((mode&TOP)!=0?anchorY-height:anchorY):anchorY-height/2;selection.set(left,top,left+width,top+height);}
        /**
         * Converts the fractional selection to whole pixels, flooring the left and top and ceiling
         * the right and bottom, so partly covered pixels are kept. It is clamped to the bitmap.
         */
        Rect pixelRect(){return new Rect(Math.max(0,(int)(selection.left*bitmap.getWidth())),Math.max(0,(int)(selection.top*bitmap.getHeight())),Math.min(bitmap.getWidth(),(int)Math.ceil(selection.right*bitmap.getWidth())),Math.min(bitmap.getHeight(),(int)Math.ceil(selection.bottom*bitmap.getHeight())));}
    }
    /**
     * Removes only the selected item from the list. Its image file is left on disk.
     */
    private void remove(){ if(current()==null)return; remember(); items.remove(selected); selected=-1; persist(); refresh(); }
    /**
     * Clears items on every page, not only the current one, but keeps the page count and paper
     * settings.
     */
    private void clear(){ if(items.isEmpty())return; new AlertDialog.Builder(this).setMessage(getString(R.string.text_117)).setNegativeButton(getString(R.string.text_013),null).setPositiveButton(getString(R.string.text_118),(d,w)->{remember();items.clear();selected=-1;persist();refresh();}).show(); }
    /**
     * Tile grid dialog. The spinner choices 1–10 map to `position+1`. On confirm the tile size is
     * kept and the grid is resized: a 210-wide sheet going from 1 to 2 columns becomes 420. The
     * format and custom buttons close this dialog, and their own dialogs reopen it afterwards.
     */
    private void paper(){LinearLayout panel=new LinearLayout(this);panel.setOrientation(LinearLayout.VERTICAL);panel.setPadding(dp(20),dp(8),dp(20),dp(8));TextView current=new TextView(this);current.setText(paperLabel());current.setTextColor(primaryText());current.setTextSize(17);panel.addView(current);Button formats=new Button(this);formats.setText(R.string.paper_formats);panel.addView(formats);Button custom=new Button(this);custom.setText(R.string.paper_custom);panel.addView(custom);TextView matrixTitle=new TextView(this);matrixTitle.setText(R.string.paper_matrix);matrixTitle.setTextColor(primaryText());matrixTitle.setPadding(0,dp(12),0,0);panel.addView(matrixTitle);LinearLayout matrixRow=new LinearLayout(this);matrixRow.setGravity(Gravity.CENTER_VERTICAL);Spinner cols=new Spinner(this),rows=new Spinner(this);String[]numbers=new String[10];for(int i=0;i<numbers.length;i++)numbers[i]=String.valueOf(i+1);ArrayAdapter<String>adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,numbers);cols.setAdapter(adapter);rows.setAdapter(adapter);cols.setSelection(matrixCols-1);rows.setSelection(matrixRows-1);matrixRow.addView(cols,new LinearLayout.LayoutParams(0,dp(48),1));TextView separator=new TextView(this);separator.setText(" × ");matrixRow.addView(separator);matrixRow.addView(rows,new LinearLayout.LayoutParams(0,dp(48),1));panel.addView(matrixRow);TextView hint=new TextView(this);hint.setText(R.string.paper_matrix_hint);hint.setTextColor(secondaryText());panel.addView(hint);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(R.string.text_125).setView(panel).setNegativeButton(R.string.text_013,null).setPositiveButton(R.string.text_014,null).create();formats.setOnClickListener(v->{dialog.dismiss();paperFormats();});custom.setOnClickListener(v->{dialog.dismiss();customPaper();});dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ int newCols=cols.getSelectedItemPosition()+1,newRows=rows.getSelectedItemPosition()+1; remember(); pageW=pageW/matrixCols*newCols; pageH=pageH/matrixRows*newRows; matrixCols=newCols; matrixRows=newRows; persist(); refresh(); dialog.dismiss(); }));dialog.show();}
    /**
     * Collects the platform's predefined media sizes through reflection over the public static
     * `MediaSize` fields. It skips ids starting with "UNKNOWN", drops duplicate ids, and sorts by
     * label. Mils are converted at 0.0254 mm each, so 10000 mils is 254 mm. The chosen size is
     * turned to match the current tile's orientation, and the grid count is kept.
     */
    private void paperFormats(){ ArrayList<PrintAttributes.MediaSize>sizes=new ArrayList<>(); HashSet<String>seen=new HashSet<>(); for(Field field:PrintAttributes.MediaSize.class.getFields()){ try{if(field.getType()!=PrintAttributes.MediaSize.class)continue; PrintAttributes.MediaSize size=(PrintAttributes.MediaSize)field.get(null); if(size!=null&&size.getWidthMils()>0&&size.getHeightMils()>0&&!size.getId().startsWith("UNKNOWN")&&seen.add(size.getId()))sizes.add(size);}catch(Exception ignored){} } Collections.sort(sizes,(a,b)->a.getLabel(getPackageManager()).compareToIgnoreCase(b.getLabel(getPackageManager()))); String[]labels=new String[sizes.size()]; for(int i=0;i<sizes.size();i++){ PrintAttributes.MediaSize size=sizes.get(i); labels[i]=size.getLabel(getPackageManager())+" · "+mmText(size.getWidthMils()*.0254f)+" × "+mmText(size.getHeightMils()*.0254f)+" mm"; } new AlertDialog.Builder(this).setTitle(R.string.paper_formats).setItems(labels,(d,w)->{ PrintAttributes.MediaSize size=sizes.get(w); float nextW=size.getWidthMils()*.0254f, nextH=size.getHeightMils()*.0254f; float currentW=pageW/matrixCols, currentH=pageH/matrixRows; if(currentW>currentH!=nextW>nextH){float swap=nextW;nextW=nextH;nextH=swap;} remember(); pageW=nextW*matrixCols;pageH=nextH*matrixRows;persist();refresh();paper(); }).setNegativeButton(R.string.text_013,(d,w)->paper()).show(); }
    /**
     * The fields open in cm, or in inches in imperial mode, and the spinner converts the typed
     * values when the unit changes. Going from cm to mm multiplies by 10/1, so 21 becomes 210. The
     * watcher tells the fields apart by comparing `s` with `width.getText()` and keeps the tile's
     * starting aspect while the ratio box is checked. A tile outside 1–2000 mm is rejected.
     */
    private void customPaper(){final LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(20),0,dp(20),0);float displayUnit=imperial?25.4f:10f;EditText width=numberField(getString(R.string.paper_width),pageW/matrixCols/displayUnit),height=numberField(getString(R.string.paper_height),pageH/matrixRows/displayUnit);box.addView(width);box.addView(height);final Spinner units=new Spinner(this);String[]modes={"mm","cm","in"};units.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,modes));units.setSelection(imperial?2:1);box.addView(units);final CheckBox ratio=new CheckBox(this);ratio.setText(R.string.paper_keep_ratio);ratio.setChecked(true);box.addView(ratio);final boolean[]adjusting={false};final float aspect=pageW/matrixCols/(pageH/matrixRows);final float[]multipliers={1,10,25.4f};final int[]previousUnit={imperial?2:1};TextWatcher watcher=new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}@Override public void onTextChanged(CharSequence s,int start,int before,int count){}@Override public void afterTextChanged(Editable s){if(adjusting[0]||!ratio.isChecked())return;try{float value=Float.parseFloat(s.toString().replace(',','.'));if(value<=0||Float.isNaN(value)||Float.isInfinite(value))return;adjusting[0]=true;if(s==width.getText())height.setText(String.format(Locale.US,"%.4f",value/aspect));else width.setText(String.format(Locale.US,"%.4f",value*aspect));}catch(Exception ignored){}finally{adjusting[0]=false;}}};width.addTextChangedListener(watcher);height.addTextChangedListener(watcher);units.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> parent,View view,int position,long id){int old=previousUnit[0];if(position==old)return;try{float factor=multipliers[old]/multipliers[position];adjusting[0]=true;width.setText(String.format(Locale.US,"%.4f",Float.parseFloat(width.getText().toString().replace(',','.'))*factor));height.setText(String.format(Locale.US,"%.4f",Float.parseFloat(height.getText().toString().replace(',','.'))*factor));}catch(Exception ignored){}finally{previousUnit[0]=position;adjusting[0]=false;}}@Override public void onNothingSelected(AdapterView<?> parent){}});AlertDialog dialog=new AlertDialog.Builder(this).setTitle(R.string.paper_custom).setView(box).setNegativeButton(R.string.text_013,(d,w)->paper()).setPositiveButton(R.string.text_014,null).create();dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{float factor=multipliers[units.getSelectedItemPosition()];float newW=Float.parseFloat(width.getText().toString().replace(',','.'))*factor,newH=Float.parseFloat(height.getText().toString().replace(',','.'))*factor;if(Float.isNaN(newW)||Float.isInfinite(newW)||Float.isNaN(newH)||Float.isInfinite(newH)||newW<1||newH<1||newW>2000||newH>2000)throw new NumberFormatException();remember();pageW=newW*matrixCols;pageH=newH*matrixRows;persist();refresh();dialog.dismiss();paper();}catch(NumberFormatException e){Toast.makeText(this,R.string.text_064,Toast.LENGTH_SHORT).show();}}));dialog.show();}
    /**
     * The same decode rule as `add`: halve repeatedly until both sides are at most 4096 px. It
     * returns null when the file is missing or unreadable.
     */
    private Bitmap decodeBitmap(String file){BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(file,bounds);int sample=1;while(bounds.outWidth/sample>4096||bounds.outHeight/sample>4096)sample*=2;BitmapFactory.Options load=new BitmapFactory.Options();load.inSampleSize=sample;return BitmapFactory.decodeFile(file,load);}
    /**
     * Serialises the paper, grid, pages, settings and each item's file name, lock, page and mm
     * geometry. No pixels are stored; bitmaps are reloaded from their files. Any change to the
     * saved string drops the redo history, and an unchanged save keeps it. This method must run
     * after every mutation, because `remember()` and `undo()` read this saved string, not the live
     * fields.
     */
    private void persist(){ if(restoring)return; try{JSONObject data=new JSONObject();data.put("w",pageW);data.put("h",pageH);data.put("matrixCols",matrixCols);data.put("matrixRows",matrixRows);data.put("pageCount",pageCount);data.put("currentPage",currentPage);data.put("exportDpi",exportDpi);data.put("lockBounds",lockBounds);data.put("limitDimensions",limitDimensions);data.put("imperial",imperial);JSONArray a=new JSONArray();for(Item i:items){JSONObject o=new JSONObject();o.put("file",i.file);o.put("locked",i.locked);o.put("page",i.page);o.put("x",i.x);o.put("y",i.y);o.put("w",i.w);o.put("h",i.h);a.put(o);}data.put("items",a);String current=data.toString(); String previous=getPreferences(MODE_PRIVATE).getString("sheet",null); if(previous!=null&&!previous.equals(current))redoStack.clear(); getPreferences(MODE_PRIVATE).edit().putString("sheet",current).apply(); refreshHistory(); }catch(JSONException ignored){}}
    /**
     * Pushes the last saved state, which is the state before the change about to happen. A state
     * equal to the top entry is skipped, so repeated calls with no save in between add one entry.
     * The stack is trimmed to 30 from the oldest end.
     */
    private void remember(){ String current=getPreferences(MODE_PRIVATE).getString("sheet","{}"); if(undoStack.isEmpty()||!current.equals(undoStack.peek())){undoStack.push(current);while(undoStack.size()>30)undoStack.removeLast();} }
    /**
     * First discards entries equal to the current saved state, which `remember()` calls without a
     * later change can leave behind. Then the current state goes to redo and the next older one is
     * written back and loaded. This skips `persist()`, so the redo stack is not cleared here.
     */
    private void undo(){ String current=getPreferences(MODE_PRIVATE).getString("sheet","{}"); while(!undoStack.isEmpty()&&undoStack.peek().equals(current))undoStack.pop(); if(undoStack.isEmpty()){refreshHistory();Toast.makeText(this,getString(R.string.text_126),Toast.LENGTH_SHORT).show();return;} redoStack.push(current); String previous=undoStack.pop(); getPreferences(MODE_PRIVATE).edit().putString("sheet",previous).apply(); restore(); refresh(); }
    /**
     * The mirror of `undo`: the current state goes onto the undo stack and the top redo state is
     * written back and reloaded.
     */
    private void redo(){ if(redoStack.isEmpty()){refreshHistory();Toast.makeText(this,getString(R.string.text_127),Toast.LENGTH_SHORT).show();return;} String current=getPreferences(MODE_PRIVATE).getString("sheet","{}"); undoStack.push(current); String next=redoStack.pop(); getPreferences(MODE_PRIVATE).edit().putString("sheet",next).apply(); restore(); refresh(); }
    /**
     * Rebuilds all state from the saved JSON, using defaults for missing keys (210×297 mm, one
     * page). The grid is clamped to 1–10, the pages to at least 1, and `currentPage` and every
     * item's page to the valid range. Items whose file no longer decodes are silently left out. A
     * malformed entry stops the loop but keeps the items loaded before it.
     */
    private void restore(){restoring=true;items.clear();selected=-1;try{JSONObject data=new JSONObject(getPreferences(MODE_PRIVATE).getString("sheet","{}"));pageW=(float)data.optDouble("w",210);pageH=(float)data.optDouble("h",297);matrixCols=Math.max(1,Math.min(10,data.optInt("matrixCols",1)));matrixRows=Math.max(1,Math.min(10,data.optInt("matrixRows",1)));exportDpi=data.optInt("exportDpi",300);pageCount=Math.max(1,data.optInt("pageCount",1));currentPage=Math.max(0,Math.min(pageCount-1,data.optInt("currentPage",0)));lockBounds=data.optBoolean("lockBounds",true);limitDimensions=data.optBoolean("limitDimensions",true);imperial=data.optBoolean("imperial",false);JSONArray a=data.optJSONArray("items");if(a!=null)for(int j=0;j<a.length();j++){JSONObject o=a.getJSONObject(j);String name=o.getString("file");Bitmap b=decodeBitmap(new File(getFilesDir(),name).getPath());if(b!=null){Item i=new Item(b,name,(float)o.getDouble("x"),(float)o.getDouble("y"),(float)o.getDouble("w"),(float)o.getDouble("h"));i.locked=o.optBoolean("locked",false);i.page=Math.max(0,Math.min(pageCount-1,o.optInt("page",0)));items.add(i);}}}catch(Exception ignored){}restoring=false;}
    /**
     * Five levels map index `w` to dpi `(w+2)·50`, which is 100 to 300. The preselected index
     * reverses this, so 300 dpi gives 300/50−2 = 4, clamped to 0–4.
     */
    private void qualityDialog(TextView value){String[]levels={getString(R.string.text_128),getString(R.string.text_129),getString(R.string.text_130),getString(R.string.text_131),getString(R.string.text_132)};new AlertDialog.Builder(this).setTitle(getString(R.string.text_091)).setSingleChoiceItems(levels,Math.max(0,Math.min(4,(exportDpi/50)-2)),(d,w)->{exportDpi=(w+2)*50;persist();value.setText(exportDpi+getString(R.string.text_092));d.dismiss();}).setNegativeButton(getString(R.string.text_013),null).show();}
    /**
     * Saves the theme and recreates the activity only when it changes. `reopenSettings` makes the
     * new instance reopen settings after `recreate()`.
     */
    private void themeDialog(AlertDialog parent){String[]labels={getString(R.string.text_096),getString(R.string.text_094),getString(R.string.text_095)};String[]values={"auto","light","dark"};String current=getSharedPreferences("appearance",MODE_PRIVATE).getString("theme","auto");int checked=0;for(int i=0;i<values.length;i++)if(values[i].equals(current))checked=i;new AlertDialog.Builder(this).setTitle(getString(R.string.text_093)).setSingleChoiceItems(labels,checked,(d,w)->{d.dismiss();if(!values[w].equals(current)){getSharedPreferences("appearance",MODE_PRIVATE).edit().putString("theme",values[w]).apply();reopenSettings=true;parent.dismiss();recreate();}}).setNegativeButton(getString(R.string.text_013),null).show();}
    /**
     * Opens the PDF only to count pages and build the chooser, then closes the renderer.
     * `importPdfPage` opens the document again for the chosen page.
     */
    private void selectPdfPage(Uri uri){
        try(ParcelFileDescriptor descriptor=getContentResolver().openFileDescriptor(uri,"r");PdfRenderer renderer=new PdfRenderer(descriptor))
        {int count=renderer.getPageCount();if(count<1){Toast.makeText(this,getString(R.string.text_133),Toast.LENGTH_SHORT).show();return;}String[]pages=new String[count];for(int i=0;i<count;i++)pages[i]=getString(R.string.text_041)+(i+1);new AlertDialog.Builder(this).setTitle(getString(R.string.text_134)).setItems(pages,(d,w)->importPdfPage(uri,w)).setNegativeButton(getString(R.string.text_013),null).show();}
        catch(Exception e){Toast.makeText(this,getString(R.string.text_135),Toast.LENGTH_LONG).show();}}
    private void importPdfPage(Uri uri,int number){
        try(ParcelFileDescriptor descriptor=getContentResolver().openFileDescriptor(uri,"r");
            PdfRenderer renderer=new PdfRenderer(descriptor);
            PdfRenderer.Page page=renderer.openPage(number)){
            // Renders at up to twice the page's point size, and less if the longer side would pass
            // 4096 px. A 612×792 pt page gets scale min(2, 5.17) = 2, which is 1224×1584 px.
            float scale=Math.min(2f,4096f/Math.max(page.getWidth(),page.getHeight()));
            Bitmap bitmap=Bitmap.createBitmap(Math.max(1,Math.round(page.getWidth()*scale)),Math.max(1,Math.round(page.getHeight()*scale)),Bitmap.Config.ARGB_8888);
            // The bitmap is filled white first, so transparent page areas come out white instead
            // of transparent.
            bitmap.eraseColor(Color.WHITE);page.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            // Converts points to millimetres at 72 points per inch and limits the width to the
            // paper minus 10. The 612 pt example is 215.9 mm, which becomes 200 mm wide and 258.8
            // mm tall on A4.
            remember();float width=Math.min(pageW-10,page.getWidth()*25.4f/72f),height=page.getHeight()*width/page.getWidth();
            if(height>pageH-10){height=pageH-10;width=page.getWidth()*height/page.getHeight();}
            // The empty file name is replaced by `saveBitmap`, and the item is added only if that
            // save succeeds.
            Item item=new Item(bitmap,"",5,5,width,height);item.page=currentPage;
            if(saveBitmap(item,bitmap)){items.add(item);selected=items.size()-1;persist();refresh();}
        }catch(Exception e){Toast.makeText(this,getString(R.string.text_136),Toast.LENGTH_LONG).show();}
    }
    /**
     * Each choice picks the same index in the MIME type, extension and request-code arrays, so
     * those arrays must stay aligned with `options`.
     */
    private void exportDialog(){ String[]options={getString(R.string.text_137),getString(R.string.text_138),getString(R.string.text_139),getString(R.string.text_140)}; new AlertDialog.Builder(this).setTitle(getString(R.string.text_141)).setItems(options,(d,which)->{ Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE); String[]types={"application/pdf","image/png","image/jpeg","image/webp"},extensions={"pdf","png","jpg","webp"};int[]codes={EXPORT_PDF,EXPORT_PNG,EXPORT_JPEG,EXPORT_WEBP};i.setType(types[which]);i.putExtra(Intent.EXTRA_TITLE,"print-align."+extensions[which]);startActivityForResult(i,codes[which]); }).setNegativeButton(getString(R.string.text_013),null).show(); }
    /**
     * PDF export writes one page per tile of every sheet page, so 2 pages at 2×1 give 4 PDF pages.
     * Each PDF page is one tile in points: a 210 mm tile is 210·72/25.4 ≈ 595. The canvas is
     * shifted by the tile's offset so sheet-space coordinates fall on the right tile. Raster
     * formats render only the current page, as the whole grid, at `exportDpi`: 210 mm at 300 dpi
     * is about 2480 px.
     */
    private void exportTo(Uri uri,int code){ try(OutputStream out=getContentResolver().openOutputStream(uri)){if(out==null)throw new IOException(); if(code==EXPORT_PDF){PdfDocument pdf=new PdfDocument();try{/* mm to PDF points, 72 pt per inch; one PDF page per matrix tile */int w=Math.round(pageW/matrixCols*72/25.4f),h=Math.round(pageH/matrixRows*72/25.4f);Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);for(int i=0;i<pageCount*matrixCols*matrixRows;i++){ PdfDocument.Page drawPage=pdf.startPage(new PdfDocument.PageInfo.Builder(w,h,i+1).create()); Canvas c=drawPage.getCanvas();c.drawColor(Color.WHITE);int tile=i%(matrixCols*matrixRows);c.translate(-(tile%matrixCols)*pageW/matrixCols*72/25.4f,-(tile/matrixCols)*pageH/matrixRows*72/25.4f);for(Item it:items)if(it.page==i/(matrixCols*matrixRows))c.drawBitmap(it.bitmap,null,new RectF(it.x*72/25.4f,it.y*72/25.4f,(it.x+it.w)*72/25.4f,(it.y+it.h)*72/25.4f),paint);pdf.finishPage(drawPage);}pdf.writeTo(out);}finally{pdf.close();}} else{float scale=exportDpi/25.4f;Bitmap b=Bitmap.createBitmap(Math.round(pageW*scale),Math.round(pageH*scale),Bitmap.Config.ARGB_8888);try{Canvas c=new Canvas(b);c.drawColor(Color.WHITE);Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); for(Item it:items)if(it.page==currentPage)c.drawBitmap(it.bitmap,null,new RectF(it.x*scale,it.y*scale,(it.x+it.w)*scale,(it.y+it.h)*scale),paint);Bitmap.CompressFormat format=code==EXPORT_JPEG?Bitmap.CompressFormat.JPEG:(code==EXPORT_WEBP?Bitmap.CompressFormat.WEBP:Bitmap.CompressFormat.PNG);if(!b.compress(format,95,out))throw new IOException();}finally{b.recycle();}}Toast.makeText(this,getString(R.string.text_142),Toast.LENGTH_SHORT).show();}catch(Exception|OutOfMemoryError e){Toast.makeText(this,getString(R.string.text_143),Toast.LENGTH_LONG).show();}}
    /**
     * Copies the item geometry so that later edits do not change a job already in progress; the
     * bitmaps are shared. The media size is one tile, converted from mm to thousandths of an inch.
     * `onWrite` draws every page in the same tiled way as PDF export, whatever ranges are
     * requested, and reports all pages written. Cancellation is checked only after drawing.
     */
    private void print(){ if(items.isEmpty()){Toast.makeText(this,getString(R.string.text_144),Toast.LENGTH_SHORT).show();return;} PrintManager manager=(PrintManager)getSystemService(PRINT_SERVICE); ArrayList<Item>copy=new ArrayList<>(); for(Item i:items){Item item=new Item(i.bitmap,i.file,i.x,i.y,i.w,i.h);item.page=i.page;copy.add(item);} int printCols=matrixCols, printRows=matrixRows, printPages=pageCount*printCols*printRows; float printPageW=pageW/printCols,printPageH=pageH/printRows; PrintAttributes.MediaSize size=new PrintAttributes.MediaSize("custom",getString(R.string.text_145),Math.round(printPageW/25.4f*1000),Math.round(printPageH/25.4f*1000)); PrintAttributes attrs=new PrintAttributes.Builder().setMediaSize(size).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(); manager.print(getString(R.string.app_name),new PrintDocumentAdapter(){ PrintAttributes layout; public void onLayout(PrintAttributes o,PrintAttributes n,CancellationSignal c,LayoutResultCallback r,Bundle b){layout=n;if(c.isCanceled())r.onLayoutCancelled();else r.onLayoutFinished(new PrintDocumentInfo.Builder("print-align.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(printPages).build(),true);} public void onWrite(PageRange[]p,ParcelFileDescriptor out,CancellationSignal c,WriteResultCallback callback){ PrintedPdfDocument pdf=new PrintedPdfDocument(MainActivity.this,layout);try{Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);for(int i=0;i<printPages;i++){PdfDocument.Page page=pdf.startPage(i);Canvas canvas=page.getCanvas();canvas.drawColor(Color.WHITE);int tile=i%(printCols*printRows);canvas.translate(-(tile%printCols)*printPageW*72/25.4f,-(tile/printCols)*printPageH*72/25.4f);for(Item item:copy)if(item.page==i/(printCols*printRows))canvas.drawBitmap(item.bitmap,null,new RectF(item.x*72/25.4f,item.y*72/25.4f,(item.x+item.w)*72/25.4f,(item.y+item.h)*72/25.4f),paint);pdf.finishPage(page);} if(c.isCanceled())callback.onWriteCancelled();else{try(FileOutputStream stream=new FileOutputStream(out.getFileDescriptor())){pdf.writeTo(stream);}callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});}}catch(Exception e){callback.onWriteFailed(getString(R.string.text_146));}finally{pdf.close();}}},attrs); }
    /**
     * The main editing surface. `left`, `top` and `scale` are set in every `onDraw` and map
     * millimetres to pixels, and touch handling uses them to map back. The software layer lets the
     * shadow set by `setShadowLayer` draw under the paper rectangle.
     */
    private class Sheet extends View {
        final int touchSlop; Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);float left,top,scale;float lastX,lastY;boolean resizing,backgroundPressed,menuPressed,multiTouch;int pointerA=-1,pointerB=-1;float startSpan,startFocusX,startFocusY,startItemX,startItemY,startItemW,startItemH;boolean pinchActive;float downX,downY;boolean headerPressed;final RectF paperHeaderHit=new RectF();final float[]pinchResult=new float[4]; Sheet(Context c){super(c);setLayerType(LAYER_TYPE_SOFTWARE,null);touchSlop=ViewConfiguration.get(c).getScaledTouchSlop();}
        /**
         * Fits the paper under an 18dp header with 12dp margins and centres it. The header text
         * and edit icon are centred as a group, and `paperHeaderHit` is padded around them for
         * easier taps. Tile boundaries are drawn as grey lines. Items on the current page are
         * drawn in list order, clipped to the paper. The selected item gets an outline, a
         * bottom-right resize dot and a top-right menu tab, which `onTouchEvent` hit-tests at the
         * same positions.
         */
        protected void onDraw(Canvas c){super.onDraw(c);float margin=dp(12),paperHeaderHeight=dp(18),availableW=getWidth()-margin*2;float availableH=getHeight()-margin*2-paperHeaderHeight;scale=Math.min(availableW/pageW,availableH/pageH);if(scale<=0)return;left=(getWidth()-pageW*scale)/2;top=margin+paperHeaderHeight+(availableH-pageH*scale)/2;p.setColor(darkMode?0xffcccccc:0xff555555);p.setTextAlign(Paint.Align.LEFT);p.setTextSize(dp(12));p.setStyle(Paint.Style.FILL);String label=paperLabel();float textW=p.measureText(label),iconSize=dp(14),gap=dp(5),groupX=(getWidth()-textW-gap-iconSize)/2;c.drawText(label,groupX,top-dp(6),p);Drawable icon=getDrawable(R.drawable.ic_edit).mutate();icon.setTint(darkMode?0xffcccccc:0xff555555);int iconLeft=Math.round(groupX+textW+gap),iconTop=Math.round(top-dp(19));icon.setBounds(iconLeft,iconTop,iconLeft+dp(14),iconTop+dp(14));icon.draw(c);paperHeaderHit.set(groupX-dp(12),top-dp(32),iconLeft+dp(26),top);p.setColor(Color.WHITE);p.setShadowLayer(7,0,2,0x55000000);c.drawRect(left,top,left+pageW*scale,top+pageH*scale,p);p.clearShadowLayer();p.setColor(0xffcccccc);p.setStrokeWidth(dp(1));for(int i=1;i<matrixCols;i++)c.drawLine(left+pageW*scale*i/matrixCols,top,left+pageW*scale*i/matrixCols,top+pageH*scale,p);for(int i=1;i<matrixRows;i++)c.drawLine(left,top+pageH*scale*i/matrixRows,left+pageW*scale,top+pageH*scale*i/matrixRows,p);c.save();c.clipRect(left,top,left+pageW*scale,top+pageH*scale); for(int i=0;i<items.size();i++){Item item=items.get(i);if(item.page!=currentPage)continue;RectF r=new RectF(left+item.x*scale,top+item.y*scale,left+(item.x+item.w)*scale,top+(item.y+item.h)*scale);p.setColor(Color.WHITE);c.drawBitmap(item.bitmap,null,r,p); if(i==selected){ p.setColor(0xff67bd45);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2);c.drawRect(r,p);p.setStyle(Paint.Style.FILL);c.drawCircle(r.right,r.bottom,dp(7),p); float menuW=dp(28),menuH=dp(22);c.drawRect(r.right-menuW,r.top,r.right,r.top+menuH,p);p.setColor(Color.WHITE);p.setTextSize(dp(17));p.setTextAlign(Paint.Align.CENTER);c.drawText("⋯",r.right-menuW/2,r.top+dp(16),p); } }c.restore(); }
        /**
         * A gesture counts as a tap until the finger moves more than the system touch slop from
         * the down point.
         */
        private boolean moved(MotionEvent event){return Math.hypot(event.getX()-downX,event.getY()-downY)>touchSlop;}
        /**
         * Starts a pinch only for an unlocked selected item, recording the first two pointer ids,
         * the finger span, the midpoint in mm, and the item's starting box. One undo entry is
         * pushed per pinch.
         */
        private void beginPinch(MotionEvent event){pinchActive=false;if(selected<0||selected>=items.size()||items.get(selected).locked||event.getPointerCount()<2)return;remember();pointerA=event.getPointerId(0);pointerB=event.getPointerId(1);float x1=event.getX(0),y1=event.getY(0),x2=event.getX(1),y2=event.getY(1);startSpan=Math.max(1,(float)Math.hypot(x2-x1,y2-y1));startFocusX=((x1+x2)/2-left)/scale;startFocusY=((y1+y2)/2-top)/scale;Item item=items.get(selected);startItemX=item.x;startItemY=item.y;startItemW=item.w;startItemH=item.h;pinchActive=true;}
        /**
         * Tracks the two pointers by id, because their indices can change as other pointers come
         * and go. `PinchGeometry.apply` computes the new box from the start values and the current
         * span and focus, and returns x, y, w and h in `pinchResult`. The box is clamped and
         * shown, but it is saved only when the gesture ends.
         */
        private void updatePinch(MotionEvent event){if(!pinchActive||selected<0||selected>=items.size())return;int a=event.findPointerIndex(pointerA),b=event.findPointerIndex(pointerB);if(a<0||b<0)return;float x1=event.getX(a),y1=event.getY(a),x2=event.getX(b),y2=event.getY(b);float span=(float)Math.hypot(x2-x1,y2-y1),focusX=((x1+x2)/2-left)/scale,focusY=((y1+y2)/2-top)/scale;Item item=items.get(selected);PinchGeometry.apply(pinchResult,startItemX,startItemY,startItemW,startItemH,startFocusX,startFocusY,focusX,focusY,startSpan,span);item.x=pinchResult[0];item.y=pinchResult[1];item.w=pinchResult[2];item.h=pinchResult[3];clamp(item);refresh();}
        /**
         * On down the touch is classed, in order, as the header, the menu tab, the resize dot (a
         * 13dp radius), the topmost item under the finger, or the background. A snapshot is taken
         * unless it is background. A second finger switches to pinch mode until every finger
         * lifts. A moved menu press turns into a drag. Resizing follows the finger in width and
         * keeps the aspect, with height never below 0.5 mm. Taps on the header, menu or background
         * open paper settings, open the item menu, or clear the selection.
         */
        public boolean onTouchEvent(MotionEvent e){if(scale<=0)return true;int action=e.getActionMasked();if(action==MotionEvent.ACTION_DOWN){multiTouch=false;pinchActive=false;menuPressed=false;resizing=false;backgroundPressed=false;downX=e.getX();downY=e.getY();headerPressed=paperHeaderHit.contains(downX,downY);if(headerPressed)return true;float x=(downX-left)/scale,y=(downY-top)/scale;if(selected>=0&&selected<items.size()){Item item=items.get(selected);float touch=dp(28),iconLeft=left+(item.x+item.w)*scale,iconTop=top+item.y*scale;if(downX>=iconLeft-touch&&downX<=iconLeft&&downY>=iconTop&&downY<=iconTop+dp(22)){menuPressed=true;lastX=x;lastY=y;return true;}float dx=downX-iconLeft,dy=downY-(top+(item.y+item.h)*scale);resizing=dx*dx+dy*dy<dp(13)*dp(13);}if(!resizing){int touched=-1;for(int i=items.size()-1;i>=0;i--){Item item=items.get(i);if(item.page==currentPage&&x>=item.x&&x<=item.x+item.w&&y>=item.y&&y<=item.y+item.h){touched=i;break;}}if(touched>=0)selected=touched;else backgroundPressed=true;}if(!backgroundPressed)remember();lastX=x;lastY=y;refresh();return true;}if(action==MotionEvent.ACTION_POINTER_DOWN){multiTouch=true;menuPressed=false;headerPressed=false;backgroundPressed=false;resizing=false;beginPinch(e);return true;}if(multiTouch){if(action==MotionEvent.ACTION_MOVE)updatePinch(e);else if(action==MotionEvent.ACTION_POINTER_UP)pinchActive=false;else if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){persist();multiTouch=false;pinchActive=false;refresh();}return true;}if(action==MotionEvent.ACTION_MOVE){if(headerPressed||backgroundPressed)return true;if(menuPressed){if(!moved(e))return true;menuPressed=false;remember();}if(selected<0||selected>=items.size())return true;Item item=items.get(selected);if(item.locked)return true;float x=(e.getX()-left)/scale,y=(e.getY()-top)/scale;if(resizing){float width=Math.max(Math.max(.5f,item.w*.5f/item.h),item.w+x-lastX);float height=item.h*width/item.w;item.w=width;item.h=height;}else{item.x+=x-lastX;item.y+=y-lastY;}clamp(item);lastX=x;lastY=y;invalidate();}else if(action==MotionEvent.ACTION_UP){if(headerPressed&&!moved(e)){headerPressed=false;paper();return true;}if(menuPressed&&!moved(e)){menuPressed=false;imageOptions();return true;}if(backgroundPressed&&!moved(e))selected=-1;persist();refresh();}else if(action==MotionEvent.ACTION_CANCEL){persist();refresh();}return true;}
    }
}
