/*
 * Drives the label editor fragment inside a plain AppCompatActivity. The tests cover adding units
 * from the menu; the logo, border, picture, size and scan flows; the edit sub-menu; saving
 * templates with name clashes; orientation; font download; and restoring a temporary template.
 * setUp resets the database singletons, and start attaches a fresh MainFragment and caches the
 * LabelView that is child 0 of the paper view. Much editor work runs on its disk executor and
 * returns through the main looper, so tests poll with waitFor and drain flushes that executor
 * before destroying the screen. Several flows start by posting Message objects on the default
 * EventBus.
 */
package cc.fenlabex.printbai.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cc.fenlabex.library.widget.DownloadDialog;
import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.ViewTexts;
import cc.fenlabex.printbai.data.FontDatabase;
import cc.fenlabex.printbai.data.LabelDatabase;
import cc.fenlabex.printbai.data.module.FontBean;
import cc.fenlabex.printbai.data.module.Label;
import cc.fenlabex.printbai.data.module.Unit;
import cc.fenlabex.printbai.labelio.AppPaths;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.ui.view.LabelView;
import cc.fenlabex.printbai.ui.view.PointLayout;

import app.util.common.DensityUtil;
import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    /**
     * JUnit creates this folder for each test and deletes it afterwards; the font download test
     * serves files from it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private LabelView labelView;

    @Before
    public void setUp() throws Exception {
        // The databases are process singletons; each test gets its own files directory.
        for (Class<?> db : new Class<?>[]{LabelDatabase.class, FontDatabase.class}) {
            // Nulling the static instance field through reflection makes the next getInstance call
            // build a new database.
            Field field = db.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        start();
    }

    /**
     * Lets the editor's disk work finish here rather than in a later test, then closes the screen,
     * which would otherwise stay on the app's EventBus.
     */
    @After
    public void drain() throws InterruptedException {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Three rounds are made because a disk task may post to the main thread, whose handler
            // may queue more disk work.
            for (int i = 0; i < 3; i++) {
                CountDownLatch done = new CountDownLatch(1);
                ((MainFragment) fragment).executors.getDiskIO().execute(done::countDown);
                // Each round waits up to 15 s for a marker queued behind pending disk work, then
                // idles the looper. The await result is ignored, so a stuck executor costs time
                // but does not fail teardown.
                done.await(15, TimeUnit.SECONDS);
                idle();
            }
        }
        controller.pause().stop().destroy();
    }

    private void start() {
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        activity = controller.get();
        activity.setTheme(R.style.AppTheme);
        // Permissions are granted before setup() so the fragment finds them already granted.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        controller.setup();
        // commitNow attaches the fragment synchronously, so its views exist for the lookup that
        // follows.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MainFragment()).commitNow();
        idle();
        // The label is the paper's child 0.
        labelView = (LabelView) ((ViewGroup) activity.findViewById(R.id.miv_consumable)).getChildAt(0);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 750 polls of 20 ms, about 15 s. The final assert turns a condition that never
        // holds into a clear failure.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void menu(int position) {
        RecyclerView menus = activity.findViewById(R.id.rv_menus);
        // Only laid-out rows have a holder; an off-screen position returns null and the click
        // throws.
        menus.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Sub-menu buttons click from their own touch handling. */
    private void tap(int id) {
        View button = activity.findViewById(id);
        // A down and up pair at (0,0) is sent because these buttons act on their own touch
        // handling, not on performClick.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private static boolean showsText(View view, String text) {
        return ViewTexts.find(view, text) != null;
    }

    /** Units of the saved row, or -1 while there is none. Room refuses queries on the main thread. */
    private int savedUnits(String name) {
        // The query runs on a separate thread while the test blocks on get(). Any exception reads
        // as -1, so waitFor just keeps polling.
        try {
            Label label = Executors.newSingleThreadExecutor().submit(() ->
                    LabelDatabase.getInstance(activity).getLabelDao().getLabelByName(name)).get();
            return label == null ? -1 : label.getUnits().size();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menuAddsTextQrBarcodeShapeAndTimeUnits() {
        // Menu positions 0, 1, 2 and 6 each add one unit, giving four children.
        menu(0);
        menu(1);
        menu(2);
        menu(6);
        assertEquals(4, labelView.getChildCount());

        menu(3);
        Dialog shapes = ShadowDialog.getLatestDialog();
        RecyclerView shapeList = shapes.findViewById(R.id.rv_menus);
        // Position 3 opens a shape dialog instead; its third entry adds the fifth unit.
        shapeList.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals(5, labelView.getChildCount());
    }

    @Test
    public void logoAndBorderPickersPutTheirPickOnTheLabel() throws InterruptedException {
        menu(4);
        RecyclerView logos = ShadowDialog.getLatestDialog().findViewById(R.id.rv_icons);
        // Icons load asynchronously, so rows are awaited before the first is clicked.
        waitFor(() -> logos.getChildCount() > 0);
        logos.getChildAt(0).performClick();
        idle();
        assertEquals(1, labelView.getChildCount());

        menu(5);
        RecyclerView borders = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        waitFor(() -> borders.getChildCount() > 0);
        borders.getChildAt(0).performClick();
        // The border reaches the label only after the picker's background work, so the test waits
        // for getBorder instead of checking at once.
        waitFor(() -> labelView.getBorder() != null);
    }

    @Test
    public void pickedPictureIsCroppedThenAdded() throws Exception {
        menu(7);
        ShadowActivity shadow = shadowOf(activity);
        // Menu 7 starts an image pick for result. Answering with a content URI makes the fragment
        // start a crop intent next.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        idle();

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop intent names its output file in EXTRA_OUTPUT. The test writes a 40 x 30 PNG
        // there itself so the result handler has an image to add.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop result carries no data intent; the image comes from the file named earlier.
        shadow.receiveResult(crop, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, labelView.getChildCount());
    }

    @Test
    public void editWithNothingSelectedShowsSnackbar() {
        menu(0);
        // With no unit selected, the align tap has nothing to act on and shows the please-select
        // message.
        labelView.clearSelection();
        tap(R.id.smv_left);
        assertTrue(showsText(activity.getWindow().getDecorView(), activity.getString(R.string.str_please_selected_content)));
    }

    @Test
    public void subMenuAlignsCopiesAndDeletesTheSelectionAndClearAsksFirst() {
        menu(0);
        View text = labelView.getChildAt(0);
        // A down and up at (5,5) selects the text as a finger tap would.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        tap(R.id.smv_left);
        // Left align moves the selection to x 0, within half a pixel.
        assertEquals(0f, text.getX(), 0.5f);

        // The copy joins the selection, so delete takes both.
        tap(R.id.smv_copy);
        assertEquals(2, labelView.getChildCount());
        tap(R.id.smv_delete);
        assertEquals(0, labelView.getChildCount());

        menu(1);
        // Clear keeps the unit until the confirm dialog's positive button is pressed.
        tap(R.id.smv_clear);
        assertEquals(1, labelView.getChildCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, labelView.getChildCount());
    }

    @Test
    public void subMenuEnlargesAndShrinksTheSelection() {
        menu(0);
        TextView text = (TextView) labelView.getChildAt(0);
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        float size = text.getTextSize();
        tap(R.id.smv_enlarge);
        // Enlarge adds 2 px and each narrow takes 2 px off, so one step up and two down end 2 px
        // below the start.
        assertEquals(size + 2, text.getTextSize(), 0.5f);
        tap(R.id.smv_narrow);
        tap(R.id.smv_narrow);
        assertEquals(size - 2, text.getTextSize(), 0.5f);
    }

    @Test
    public void sizePickerSetsTheLabelSize() throws InterruptedException {
        Message open = Message.obtain();
        open.what = 304;
        // Posting this message is what brings up the size picker, whose rows the test then waits
        // for.
        EventBus.getDefault().post(open);
        RecyclerView sizes = activity.findViewById(R.id.rv_size);
        waitFor(() -> sizes.getChildCount() > 2);
        // row searches only laid-out children, so the 15 x 30 row is looked for once more than two
        // rows exist.
        row(sizes, "15 x 30").performClick();
        RecyclerView items = activity.findViewById(R.id.recyclerView);
        waitFor(() -> items.getChildCount() > 0);
        items.getChildAt(0).performClick();
        idle();
        // Landscape paper: its length runs across, 14 dp per unit less one.
        View paper = activity.findViewById(R.id.miv_consumable);
        // For 15 x 30 the length is 30; one less is 29 units, and 29 x 14 = 406 dp, converted to
        // px as the layout stores it.
        assertEquals((int) DensityUtil.dpToPx(activity, 29 * 14), paper.getLayoutParams().width);
    }

    private void scan(String code) {
        Message scan = Message.obtain();
        scan.what = 306;
        // The posted message makes the fragment start the capture screen for result; the test
        // answers with the code in the result extra and type 0.
        EventBus.getDefault().post(scan);
        idle();
        ShadowActivity shadow = shadowOf(activity);
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("result", code).putExtra("type", 0));
    }

    @Test
    public void scannedPaperCodeSetsItsSizeAndAnUnknownOneIsRefused() throws InterruptedException {
        scan("99999");
        // The refusal arrives as a toast after looper rounds, so it is polled for.
        waitFor(() -> "不支持该标签".equals(ShadowToast.getTextOfLatestToast()));

        // The table's codes carry a dot the scanned code does not.
        scan("11530");
        // 11530 gives the same 29 x 14 dp width as the 15 x 30 row above.
        View paper = activity.findViewById(R.id.miv_consumable);
        waitFor(() -> paper.getLayoutParams().width == (int) DensityUtil.dpToPx(activity, 29 * 14));
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails the test at once rather than returning null to a click.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void saveAsksNameThenWritesTemplateFilesAndRowAndAsksOnClash() throws Exception {
        menu(0);
        tap(R.id.smv_save);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.et_content)).setText("shelf");
        prompt.findViewById(R.id.tv_sure).performClick();
        // The database row is written off the main thread, so the unit count is polled. The .tmp
        // and .zip files are written under the chosen name.
        waitFor(() -> savedUnits("shelf") == 1);
        File dir = new File(AppPaths.SubDirs.getTemplateDir(activity));
        assertTrue(new File(dir, "shelf.tmp").exists());
        assertTrue(new File(dir, "shelf.zip").exists());

        // A second unit lets the two templates be told apart by unit count.
        menu(6);
        // On a clash, rename asks for a name again and saves a second template under it.
        saveAs("shelf");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_content)).setText("shelf 2");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        // The renamed save has both units, while the first template keeps its one.
        waitFor(() -> savedUnits("shelf 2") == 2);
        assertEquals(1, savedUnits("shelf"));

        // Overwrite saves over the clashing one.
        saveAs("shelf");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Overwrite replaces the first template, which now counts two units.
        waitFor(() -> savedUnits("shelf") == 2);
    }

    /** Saves under a name that is taken and waits for the clash dialog. */
    private void saveAs(String name) throws InterruptedException {
        tap(R.id.smv_save);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.et_content)).setText(name);
        prompt.findViewById(R.id.tv_sure).performClick();
        // Any dialog other than the name prompt ends the wait; here that is the clash dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != prompt);
    }

    @Test
    public void orientationToggleTurnsThePaperAndBack() {
        ImageView toggle = activity.findViewById(R.id.cv_change_edit_mode);
        // getCreatedFromResId reveals which mipmap is shown, so the test works from either
        // starting orientation.
        int before = shadowOf(toggle.getDrawable()).getCreatedFromResId();
        toggle.performClick();
        int turned = shadowOf(toggle.getDrawable()).getCreatedFromResId();
        // Either way the icon swaps to the other one, and a second click restores the first.
        assertEquals(before == R.mipmap.ic_vertical ? R.mipmap.ic_horizontal : R.mipmap.ic_vertical, turned);
        toggle.performClick();
        assertEquals(before, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openedLabelWithAMissingFontDownloadsItThenShows() throws Exception {
        // The server stand-in holds the font the label names, zipped as its font list serves it.
        File fonts = folder.newFolder("font");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(fonts, "Alpha.zip")));
             InputStream font = activity.getAssets().open("font/Digital.ttf")) {
            // The zip holds one entry, Alpha.ttf, filled from a font in the app's assets.
            zip.putNextEntry(new ZipEntry("Alpha.ttf"));
            font.transferTo(zip);
        }
        VendorServer server = new VendorServer(folder.getRoot());
        server.start(0);
        // Port 0 is passed to start, and the actual port is read back into download.server.
        System.setProperty("download.server", "http://127.0.0.1:" + server.getPort());
        try {
            open(textLabel("Sign", "Alpha.ttf"));
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitFor(() -> labelView.getChildCount() == 1);
            FontBean stored = Executors.newSingleThreadExecutor().submit(() ->
                    FontDatabase.getInstance(activity).getFontDao().getFontByName("Alpha")).get();
            // The stored font row must point at a real file, so the font was saved to disk and not
            // only recorded.
            assertTrue(new File(stored.getFontPath()).isFile());
        } finally {
            // Clearing the property and stopping the server in finally keeps later tests off this
            // port even when a wait fails.
            System.clearProperty("download.server");
            server.stop();
        }
    }

    @Test
    public void aFontListAnswerWithoutFontsClosesTheDialogAndStillRunsTheFinish() {
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // Both an empty body and {"code":500}, which has no font list, must close the dialog and
        // run the finish callback.
        for (String body : new String[]{"", "{\"code\":500}"}) {
            DownloadDialog dialog = new DownloadDialog(activity);
            dialog.show();
            boolean[] finished = {false};
            // The callback is called directly with status 200; the idle then runs anything it
            // posted to the main thread.
            new FontDownloadCallback(fragment, new HashMap<>(), dialog, () -> finished[0] = true).onResponse(200, body);
            idle();
            assertFalse(dialog.isShowing());
            assertTrue(finished[0]);
        }
    }

    /** A label of one text in the given font. */
    static Label textLabel(String content, String font) {
        // MainActivityPrinterTest also builds on this label, turning its text into a serial
        // number.
        Label label = new Label(content, "2024-01-01 09:00:00", content + ".png");
        label.setWidth(40);
        label.setHeight(30);
        Unit text = new Unit();
        text.setName("TEXT");
        text.setContent(content);
        text.setFont(font);
        text.setWidth(100);
        text.setTextSize(12);
        label.addUnit(text);
        return label;
    }

    /** Hands the editor a label as the templates screen does when one is opened. */
    static void open(Label label) {
        Message open = Message.obtain();
        open.what = 302;
        // The label travels as obj on the posted message, which the editor receives from the
        // default EventBus.
        open.obj = label;
        EventBus.getDefault().post(open);
    }

    @Test
    public void settingsDotShowsWhileANewerAppVersionIsKnown() throws Exception {
        // showPoint is private, so whether the dot is shown is read by reflection.
        Field shown = PointLayout.class.getDeclaredField("showPoint");
        shown.setAccessible(true);
        PointLayout point = activity.findViewById(R.id.pl_point);
        assertFalse((boolean) shown.get(point));
        // The flag App.loadAppList writes from the server's app list.
        SharedPrefsUtils.put(activity, "app_new_version_key", true);
        // Pausing and resuming runs the resume work again, which reads the flag just written.
        controller.pause().resume();
        assertTrue((boolean) shown.get(point));
    }

    @Test
    public void newTemplateClearsTheLabel() {
        menu(0);
        tap(R.id.smv_new_temp);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative choice in the new-template dialog clears without saving.
        assertEquals(0, labelView.getChildCount());
    }

    @Test
    public void backWithContentAsksThenDiscardFinishes() {
        menu(0);
        // The editor treats the posted 0 as back. With content on the label it asks first instead
        // of finishing.
        EventBus.getDefault().post(0);
        idle();
        assertTrue(!activity.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_notsave).performClick();
        // Discard finishes the activity without saving.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void temporaryTemplateIsRestoredOnNextStart() throws Exception {
        menu(0);
        menu(1);
        Bundle state = new Bundle();
        // After state is saved and the screen destroyed, a fresh start reloads the temporary
        // template with both units.
        controller.saveInstanceState(state);
        controller.pause().stop().destroy();
        start();
        waitFor(() -> labelView.getChildCount() == 2);
    }
}
