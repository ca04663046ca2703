/*
 * Robolectric tests exercise LabelView, the editing canvas, inside an MImageView paper card. They
 * cover adding each element kind and the editor panel it opens: text, QR code, barcode, shapes,
 * time, pictures and Excel binding. They also cover selection moves, copying and deleting, handle
 * resizing, group drags, how the paper draws, and the length of continuous paper. setUp gives each
 * test a fresh activity with a 600x400 label as the card's first child. Helpers send touch events,
 * idle the main looper, or let worker threads run. Where work runs on an editor's disk thread,
 * reflection reaches its executor, and a latch waits for it.
 */
package cc.fenlabex.printbai.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.FontDatabase;
import cc.fenlabex.printbai.data.module.Excel;
import cc.fenlabex.printbai.data.module.FontBean;
import cc.fenlabex.printbai.data.module.Label;
import cc.fenlabex.printbai.data.module.Unit;
import cc.fenlabex.printbai.exception.AppException;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.ui.home.text.view.DragTextView;
import cc.fenlabex.printbai.ui.home.time.view.TimeTextView;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LabelViewTest {

    private AppCompatActivity activity;
    private LabelView label;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() creates the activity, because the AppCompat views
        // inflated later need an AppCompat theme.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        // The label sits in the paper card as child 0, as main_fragment holds it.
        MImageView card = new MImageView(activity);
        label = new LabelView(activity);
        // The label is 600 wide, and the centering checks below compute (600 - width) / 2 from
        // that width.
        card.addView(label, new FrameLayout.LayoutParams(600, 400));
        activity.setContentView(card);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the disk thread's work and the main-thread posts it makes. */
    private void settle() throws InterruptedException {
        // 60 passes of 20 ms give worker threads about 1.2 s, with the main looper idled after
        // each pass so their posts run.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private void touch(View view, int action) {
        touch(view, action, 5, 5);
    }

    private void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, and meta state is 0. The event is recycled once
        // it has been dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        // Keeps the next tap out of the 300 ms double-click window.
        SystemClock.sleep(400);
        idle();
    }

    /**
     * The four events are sent with no pause between them, so the second tap falls inside the
     * double-click window. If no new dialog opens, the result is the last dialog shown before.
     */
    private Dialog doubleTap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private Dialog latestDialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if the most recent dialog has already been closed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void addsEachKindOfElementAndOpensItsEditor() {
        // Adding text, a QR code or a barcode opens that element's editor right away, so a dialog
        // is checked after each of these adds.
        label.addDefaultText(activity.getString(R.string.str_double_click_to_edit_text));
        assertNotNull(latestDialog().findViewById(R.id.et_content));
        label.addDefaultQrCode("https://example.org");
        assertNotNull(latestDialog().findViewById(R.id.sg_barcode_level));
        label.addDefaultBarcode("1234567");
        assertNotNull(latestDialog().findViewById(R.id.sg_barcode_text));
        label.addDefaultLine();
        label.addDefaultRectangle();
        label.addDefaultCircle();
        label.addDefaultAssetImage("RESIMAGE", "logo/02/01.png");
        label.addCurrentTime();
        idle();

        // Eight adds give eight children, in the order they were added.
        assertEquals(8, label.getChildCount());
        assertTrue(label.getChildAt(0) instanceof DragTextView);
        assertEquals("QRCODE", ((DragDropView) label.getChildAt(1)).getName());
        assertEquals("1234567", ((BarcodeView) label.getChildAt(2)).getContent());
        assertTrue(label.getChildAt(3) instanceof LineDragDropView);
        assertTrue(label.getChildAt(4) instanceof RectangleDragDropView);
        assertTrue(label.getChildAt(5) instanceof CircularDragDropView);
        assertTrue(label.getChildAt(6) instanceof PictureDragDropView);
        assertTrue(label.getChildAt(7) instanceof TimeTextView);
        assertTrue(((TimeTextView) label.getChildAt(7)).getText().length() > 0);
    }

    @Test
    // Real bitmaps: the legacy shadow hands back the recycled source for an identity scale.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrEditorSetsContentAndErrorLevelAndASavedLabelKeepsIt() throws Throwable {
        // Adding the QR code opens its editor, and the view takes index 0 as the only child.
        label.addDefaultQrCode("first");
        Dialog dialog = latestDialog();
        DragDropView qr = (DragDropView) label.getChildAt(0);
        ((EditText) dialog.findViewById(R.id.et_content)).setText("second");
        dialog.findViewById(R.id.rb_level_h).performClick();
        dialog.findViewById(R.id.tv_sure).performClick();
        assertEquals("second", qr.getContent());
        // The level is stored as the bits value of ZXing's ErrorCorrectionLevel.
        assertEquals(ErrorCorrectionLevel.H.getBits(), qr.getLevel());
        assertFalse(dialog.isShowing());

        // A saved label opens with the level it was saved with.
        Label saved = label.buildLabel("qr", 40, 30, "", false);
        label.clearAll();
        label.setLabel(saved);
        assertEquals(ErrorCorrectionLevel.H.getBits(), ((DragDropView) label.getChildAt(0)).getLevel());
    }

    @Test
    public void barcodeEditorRefusesEmptyAndWrongLengthContent() {
        label.addDefaultBarcode("1234567");
        BarcodeView barcode = (BarcodeView) label.getChildAt(0);
        Dialog dialog = latestDialog();
        EditText content = dialog.findViewById(R.id.et_content);
        Spinner type = dialog.findViewById(R.id.spinner);
        View sure = dialog.findViewById(R.id.tv_sure);

        content.setText("");
        // Empty content shows the none_code toast and leaves the dialog open.
        sure.performClick();
        assertEquals(activity.getString(R.string.none_code), ShadowToast.getTextOfLatestToast());

        type.setSelection(1); // EAN13 wants 12 digits
        idle();
        content.setText("1234567");
        sure.performClick();
        // Seven digits are refused for EAN13, and the barcode keeps its previous content.
        assertEquals(activity.getString(R.string.str_barcode_number_error), ShadowToast.getTextOfLatestToast());
        assertEquals("1234567", barcode.getContent());

        type.setSelection(2); // UPCA wants 11
        idle();
        content.setText("01234567890");
        sure.performClick();
        // Eleven digits are accepted for UPCA, and the dialog closes.
        assertEquals("01234567890", barcode.getContent());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void barcodeScaledBeforeItsBarcodeIsBuiltKeepsItsScale() {
        BarcodeView barcode = new BarcodeView(activity);
        // Before setBarcode, a scale request is ignored and the scale stays 1. After setBarcode,
        // the same call takes effect.
        barcode.setScaleX(1.5f);
        assertEquals(1f, barcode.getScaleX(), 0f);
        barcode.setBarcode("1234567", "EAN8", Gravity.BOTTOM, 300, 60);
        barcode.setScaleX(1.5f);
        assertEquals(1.5f, barcode.getScaleX(), 0f);
    }

    @Test
    public void textPanelEditsTheTextAsItChanges() throws Throwable {
        label.addDefaultText(activity.getString(R.string.str_double_click_to_edit_text));
        Dialog dialog = latestDialog();
        DragTextView text = (DragTextView) label.getChildAt(0);
        EditText content = dialog.findViewById(R.id.et_content);
        // The placeholder opens as an empty field.
        assertEquals("", content.getText().toString());
        // Typing updates the element at once, before sure is pressed.
        content.setText("No.[01]");
        assertEquals("No.[01]", text.getText().toString());
        dialog.findViewById(R.id.cb_bold).performClick();
        assertTrue(text.isBold());
        dialog.findViewById(R.id.cb_right_alignment).performClick();
        // Right alignment is shown as CENTER_VERTICAL | RIGHT and is collected into the unit as
        // gravity 2.
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, text.getGravity());
        List<Unit> units = new ArrayList<>();
        label.collectUnits(units);
        assertEquals(2, units.get(0).getGravity());
        int size = (int) text.getFontSize();
        dialog.findViewById(R.id.btn_size_add).performClick();
        // Each press of btn_size_add raises the font size by exactly 1.
        assertEquals(size + 1, (int) text.getFontSize());
        dialog.findViewById(R.id.cb_serial).performClick();
        assertTrue(text.isSerialNumber());
        dialog.findViewById(R.id.tv_sure).performClick();
        assertFalse(dialog.isShowing());
        // Finishing an edit advances the serial number in the text, so [01] becomes [02].
        label.finishTextEditing();
        assertEquals("No.[02]", text.getText().toString());
    }

    /** Stands in for the media store the Excel file list asks first: it knows the given files. */
    public static class MediaFiles extends ContentProvider {
        /**
         * Each test sets the paths before it registers the provider. The query returns one row per
         * path, with 0 in the second column. The projection it is called with must therefore have
         * exactly two columns, or MatrixCursor rejects the row.
         */
        static String[] paths;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : paths) {
                cursor.addRow(new Object[]{path, 0});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void textPanelImportsAnExcelColumn() throws Exception {
        File file = new File(activity.getCacheDir(), "goods.xls");
        // Column A of the sheet holds name, tea and milk, one per row. The file can only be read
        // after write() and close().
        WritableWorkbook workbook = Workbook.createWorkbook(file);
        WritableSheet sheet = workbook.createSheet("Goods", 0);
        String[] column = {"name", "tea", "milk"};
        for (int row = 0; row < column.length; row++) {
            sheet.addCell(new jxl.write.Label(0, row, column[row]));
        }
        workbook.write();
        workbook.close();
        MediaFiles.paths = new String[]{file.getPath()};
        // Registered under the "media" authority, so the file list's first query reaches this
        // provider.
        ShadowContentResolver.registerProviderInternal("media", new MediaFiles());

        label.addDefaultText("x");
        Dialog panel = latestDialog();
        DragTextView text = (DragTextView) label.getChildAt(0);
        View excelTab = panel.findViewById(R.id.smv_excel);
        // A raw down/up touch on the tab switches the text into Excel mode.
        touch(excelTab, MotionEvent.ACTION_DOWN);
        touch(excelTab, MotionEvent.ACTION_UP);
        assertTrue(text.isExcel());
        panel.findViewById(R.id.tv_select_excel).performClick();
        // The Excel file scan runs on a worker thread, so the test gives it time before opening
        // the list.
        settle();
        Dialog files = ShadowDialog.getLatestDialog();
        RecyclerView list = files.findViewById(R.id.rv_list);
        list.getChildAt(0).performClick();
        assertFalse(files.isShowing());
        ((Spinner) panel.findViewById(R.id.sp_end_index)).setSelection(1);
        idle();
        // The end index was set to 1, so the binding takes the key cell and the cells below it
        // down to that end.
        panel.findViewById(R.id.tv_sure).performClick();

        // The key cell, then the cells below it down to the chosen end, one per print.
        assertEquals(Arrays.asList("name", "tea", "milk"), text.getExcel().getCells());
        idle();
        // The first print shows the key cell. Each finished edit moves the text to the next cell.
        assertEquals("name", text.getLayout().getText().toString());
        label.finishTextEditing();
        idle();
        assertEquals("tea", text.getLayout().getText().toString());
    }

    /**
     * Waits until the disk thread of the editor whose inner adapter feeds this list has run what
     * it was given.
     */
    private static void drainEditorDiskThread(RecyclerView list, String field) throws Exception {
        Object adapter = list.getAdapter();
        // this$0 is the hidden reference that an inner adapter class keeps to its outer editor.
        // The executor field's name differs between editors, so the caller passes it in.
        Field outer = adapter.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        Object editor = outer.get(adapter);
        Field executors = editor.getClass().getDeclaredField(field);
        executors.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((AppExecutors) executors.get(editor)).getDiskIO().execute(done::countDown);
        // Fails if the disk thread has not reached the latch within 15 seconds.
        assertTrue(done.await(15, TimeUnit.SECONDS));
    }

    @Test
    public void excelFileListFillsOnTheMainThreadNewestFirstWhenFilesShareTimes() throws Exception {
        // 32 files saved at two moments, listed alternately.
        String[] paths = new String[32];
        for (int i = 0; i < paths.length; i++) {
            File file = new File(activity.getCacheDir(), String.format("s%02d.xls", i));
            assertTrue(file.createNewFile());
            // Even-numbered files get the earlier time and odd ones a time 60 s later. The
            // newest-first list therefore opens with an odd file, and the test expects s01, the
            // first of them in the provider's order.
            assertTrue(file.setLastModified(i % 2 == 0 ? 1600000000000L : 1600000060000L));
            paths[i] = file.getPath();
        }
        MediaFiles.paths = paths;
        ShadowContentResolver.registerProviderInternal("media", new MediaFiles());

        label.addDefaultText("x");
        Dialog panel = latestDialog();
        View excelTab = panel.findViewById(R.id.smv_excel);
        touch(excelTab, MotionEvent.ACTION_DOWN);
        touch(excelTab, MotionEvent.ACTION_UP);
        panel.findViewById(R.id.tv_select_excel).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_list);
        // The scan is done, and the list the rows are bound from changes only on the main thread.
        drainEditorDiskThread(list, "executors");
        // Once the scan has finished, the adapter is still empty. The 32 rows arrive only when the
        // main looper runs the posted update.
        assertEquals(0, list.getAdapter().getItemCount());
        idle();
        assertEquals(32, list.getAdapter().getItemCount());
        assertEquals("s01.xls", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void textBoundToASecondSheetReopensOnThatSheet() throws Exception {
        File file = new File(activity.getCacheDir(), "shop.xls");
        WritableWorkbook workbook = Workbook.createWorkbook(file);
        String[][] sheets = {{"name", "tea", "milk"}, {"name", "apple", "pear"}};
        for (int s = 0; s < sheets.length; s++) {
            WritableSheet sheet = workbook.createSheet(s == 0 ? "Drinks" : "Fruit", s);
            for (int row = 0; row < sheets[s].length; row++) {
                sheet.addCell(new jxl.write.Label(0, row, sheets[s][row]));
            }
        }
        workbook.write();
        workbook.close();

        label.addDefaultText("x");
        // The editor opened by the add is closed, so the binding is set on the element directly.
        latestDialog().dismiss();
        DragTextView text = (DragTextView) label.getChildAt(0);
        Excel excel = new Excel();
        excel.setPath(file.getPath());
        // Sheet 1 is the second sheet, "Fruit". End 1 keeps the key cell and one cell below it.
        excel.setSheet(1);
        excel.setEnd(1);
        excel.setCells(Arrays.asList("name", "apple", "pear"));
        text.setExcel(excel);
        text.setIsExcel(true);
        idle();

        // A double tap on an existing text reopens its panel, which reads the bound sheet back
        // from the element.
        Dialog panel = doubleTap(text);
        idle();
        panel.findViewById(R.id.tv_sure).performClick();
        // Confirming without changes keeps sheet 1 and its cells, not the first sheet's.
        assertEquals(1, text.getExcel().getSheet());
        assertEquals(Arrays.asList("name", "apple", "pear"), text.getExcel().getCells());
    }

    @Test
    public void textAndTimePanelsAddStoredFontsToTheirListsOnTheMainThread() throws Exception {
        // The font database is one per process; this test stores its font in a fresh one.
        Field instance = FontDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FontBean alpha = new FontBean.Builder().setFontName("Alpha").setFontPath("Alpha.ttf").build();
        Executors.newSingleThreadExecutor().submit(() ->
                FontDatabase.getInstance(activity).getFontDao().insertFont(alpha)).get();

        label.addDefaultText("x");
        RecyclerView textFonts = ShadowDialog.getLatestDialog().findViewById(R.id.rv_font);
        drainEditorDiskThread(textFonts, "executors");
        // The text panel lists 5 fonts until the disk thread's result reaches the main thread,
        // which adds the stored font as the sixth.
        assertEquals(5, textFonts.getAdapter().getItemCount());
        idle();
        assertEquals(6, textFonts.getAdapter().getItemCount());
        ShadowDialog.getLatestDialog().dismiss();

        label.addCurrentTime();
        idle();
        // Child 1 is the time element, because the text added first is child 0.
        View time = label.getChildAt(1);
        touch(time, MotionEvent.ACTION_DOWN);
        touch(time, MotionEvent.ACTION_UP);
        touch(time, MotionEvent.ACTION_DOWN);
        touch(time, MotionEvent.ACTION_UP);
        RecyclerView timeFonts = ShadowDialog.getLatestDialog().findViewById(R.id.rv_font);
        drainEditorDiskThread(timeFonts, "executor");
        // The time panel starts with 6 entries, and the stored font makes 7 once the main looper
        // runs.
        assertEquals(6, timeFonts.getAdapter().getItemCount());
        idle();
        assertEquals(7, timeFonts.getAdapter().getItemCount());
        FontDatabase.getInstance(activity).close();
        // The singleton is cleared again after close, so later code does not reuse a closed
        // database.
        instance.set(null, null);
    }

    @Test
    public void timePanelSetsDateAndAutoUpdate() {
        label.addCurrentTime();
        idle();
        TimeTextView time = (TimeTextView) label.getChildAt(0);
        Dialog dialog = doubleTap(time);
        ((DatePicker) dialog.findViewById(R.id.dp_date)).updateDate(2020, 0, 2);
        // Entry 1 of date_format is yyyy/MM/dd.
        assertTrue(time.getText().toString().startsWith("2020/01/02 "));
        ((SwitchCompat) dialog.findViewById(R.id.sc_update)).setChecked(true);
        // Checking the switch turns auto update on at once, before the panel is closed.
        assertTrue(time.isAutoUpdate());
        dialog.findViewById(R.id.iv_close).performClick();
        assertFalse(dialog.isShowing());
        // Auto update is turned off so its timer stops ticking after the test.
        time.setAutoUpdate(false);
    }

    @Test
    public void autoUpdatingTimeStopsWhileRemovedAndGoesOnWhenBack() throws InterruptedException {
        label.addCurrentTime();
        idle();
        TimeTextView time = (TimeTextView) label.getChildAt(0);
        time.setAutoUpdate(true);
        // The element is removed from the label while auto update is on.
        label.removeView(time);
        settle();
        // Setting the date to epoch 0 makes the text differ from the current time, so any tick
        // would show up as a change.
        time.setDate(new Date(0));
        String shown = time.getText().toString();
        // More than two ticks of the 1 s timer.
        for (int i = 0; i < 3; i++) {
            settle();
        }
        assertEquals(shown, time.getText().toString());

        label.addView(time);
        // After the element is added back, the test waits up to 10 settles, about 12 s, for the
        // timer to change the text.
        for (int i = 0; i < 10 && shown.equals(time.getText().toString()); i++) {
            settle();
        }
        assertNotEquals(shown, time.getText().toString());
        time.setAutoUpdate(false);
    }

    @Test
    public void selectionActionsMoveCopyAndDeleteTheSelectedElements() throws Throwable {
        // With nothing selected, centerSelected throws AppException rather than moving anything.
        try {
            label.centerSelected();
            fail("nothing is selected");
        } catch (AppException expected) {
        }
        label.addDefaultRectangle();
        label.addDefaultCircle();
        label.addDefaultText("copy me");
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        View rectangle = label.getChildAt(0);
        View circle = label.getChildAt(1);
        View text = label.getChildAt(2);

        tap(rectangle);
        label.centerSelected();
        // Centering sets x to (600 - width) / 2, computed in integer division.
        assertEquals((600 - rectangle.getMeasuredWidth()) / 2, (int) rectangle.getX());

        // Multiple selection: the rectangle stays selected, the text joins, the circle comes and goes.
        label.setSelects(true);
        // In multiple selection the rectangle stays selected and the text joins it. The second tap
        // on the circle takes it back out, so only two elements are aligned.
        tap(text);
        tap(circle);
        tap(circle);
        label.alignSelectedStart();
        assertEquals(0, (int) rectangle.getX());
        assertEquals(0, (int) text.getX());
        assertTrue(circle.getX() > 0);

        // Pasting adds one child: a new view holding the text's content.
        label.pasteSelection();
        assertEquals(4, label.getChildCount());
        DragTextView copy = (DragTextView) label.getChildAt(3);
        assertNotSame(text, copy);
        assertEquals("copy me", copy.getText().toString());

        // Deleting leaves only the circle, so the rectangle, the text and the pasted copy were all
        // selected.
        label.deleteSelected();
        assertEquals(1, label.getChildCount());
        assertTrue(label.getChildAt(0) == circle);
    }

    @Test
    public void shapeEditorSetsDottedFillAndWidth() {
        label.addDefaultRectangle();
        label.addDefaultLine();
        idle();
        RectangleDragDropView rectangle = (RectangleDragDropView) label.getChildAt(0);
        LineDragDropView line = (LineDragDropView) label.getChildAt(1);

        Dialog dialog = doubleTap(rectangle);
        dialog.findViewById(R.id.rb_dotted_line).performClick();
        assertTrue(rectangle.isDottedLine());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_dotted_line).getVisibility());
        dialog.findViewById(R.id.iv_line_width_add).performClick();
        // One press of iv_line_width_add brings the rectangle's line to width 6.
        assertEquals(6, rectangle.getLineWidth());
        dialog.findViewById(R.id.rb_fill).performClick();
        assertTrue(rectangle.isFill());
        dialog.dismiss();

        dialog = doubleTap(line);
        // A line has no fill option, so rb_fill is hidden in its panel.
        assertEquals(View.GONE, dialog.findViewById(R.id.rb_fill).getVisibility());
        for (int i = 0; i < 30; i++) {
            dialog.findViewById(R.id.iv_line_width_add).performClick();
        }
        // Thirty presses stop at width 20, the largest width allowed.
        assertEquals(20, line.getLineWidth());
    }

    @Test
    public void selectingAfterAnElementIsDeletedKeepsTheOthersSelected() throws Throwable {
        label.addDefaultRectangle();
        label.addDefaultRectangle();
        label.addDefaultRectangle();
        idle();
        View first = label.getChildAt(0);
        View second = label.getChildAt(1);
        View third = label.getChildAt(2);
        label.setSelects(true);
        tap(first);
        tap(second);
        // A selected draw places the delete handle at the corner that tap() touches.
        first.draw(new Canvas(Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888)));
        // The tap lands on the first rectangle's delete handle, which removes it and leaves two
        // children.
        tap(first);
        assertEquals(2, label.getChildCount());
        tap(third);

        label.centerSelected();
        // Both the rectangle still selected before the delete and the one selected after it are
        // centered.
        assertEquals((600 - second.getMeasuredWidth()) / 2, (int) second.getX());
        assertEquals((600 - third.getMeasuredWidth()) / 2, (int) third.getX());
    }

    @Test
    public void groupDragMovesAnElementLastResizedByItsHandle() {
        label.addDefaultRectangle();
        label.addDefaultRectangle();
        idle();
        View first = label.getChildAt(0);
        View second = label.getChildAt(1);
        tap(first);
        first.draw(new Canvas(Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888)));
        // A held drag of the right handle widens the first by 20.
        int handleY = first.getHeight() / 2 - 10;
        // The down event lands on the right handle and is held for 300 ms before the move. The
        // move goes 20 px further right, so the width becomes 300 + 20 = 320.
        touch(first, MotionEvent.ACTION_DOWN, first.getWidth() - 5, handleY);
        SystemClock.sleep(300);
        idle();
        touch(first, MotionEvent.ACTION_MOVE, first.getWidth() + 15, handleY);
        touch(first, MotionEvent.ACTION_UP, first.getWidth() + 15, handleY);
        idle();
        assertEquals(320, first.getLayoutParams().width);

        // In select mode a drag that starts on the second moves both.
        label.setSelects(true);
        float x = first.getX();
        // These coordinates are in the label's own space. The drag of 20 px moves the first
        // rectangle by 20 and leaves its width as it was.
        touch(label, MotionEvent.ACTION_DOWN, 150, 205);
        touch(label, MotionEvent.ACTION_MOVE, 170, 205);
        touch(label, MotionEvent.ACTION_UP, 170, 205);
        assertEquals(320, first.getLayoutParams().width);
        assertEquals(x + 20, first.getX(), 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void paperAwayFromItsParentsCornerDrawsItsWholeBackground() {
        FrameLayout parent = new FrameLayout(activity);
        MImageView paper = new MImageView(activity);
        paper.addView(new LabelView(activity), new FrameLayout.LayoutParams(200, 100));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 100);
        params.leftMargin = 50;
        params.topMargin = 30;
        // The paper sits 50 px from the parent's left edge and 30 px from its top.
        parent.addView(paper, params);
        activity.setContentView(parent);
        idle();
        paper.setBackground(new ColorDrawable(Color.RED));

        Bitmap drawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawn);
        paper.draw(canvas);
        // Drawn into a 200x100 bitmap, the red background reaches points away from the paper's
        // corner, at (10, 50) and (100, 10).
        assertEquals(Color.RED, drawn.getPixel(10, 50));
        assertEquals(Color.RED, drawn.getPixel(100, 10));
        // A save count of 1 means the paper's draw restored every canvas save it made.
        assertEquals(1, canvas.getSaveCount());
    }

    @Test
    public void continuousPaperAcrossEndsOnePaddingAfterItsContent() {
        MImageView paper = (MImageView) label.getParent();
        paper.setContinuity(true);
        paper.setPaperDirection(0);
        idle();
        label.addDefaultRectangle();
        idle();
        View rectangle = label.getChildAt(0);
        paper.setPaddingEnd(20);
        paper.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // With continuous paper running across (direction 0), the height after measuring is the
        // rectangle's bottom plus the 20 px end padding.
        assertEquals((int) (rectangle.getY() + rectangle.getMeasuredHeight()) + 20, paper.getLayoutParams().height);
    }

    @Test
    public void imageControlsGrayBinarizeReverseDitherAndOutline() throws Exception {
        File file = new File(activity.getCacheDir(), "red.png");
        // A 40x40 solid red picture is written as PNG, so the pixel at (20, 20) shows the result
        // of each mode.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        label.addDefaultImage("PICTURE", file.getPath());
        settle();
        PictureDragDropView picture = (PictureDragDropView) label.getChildAt(0);
        // A new picture comes in binarized at 127: red is darker than that.
        assertEquals(2, picture.getImageShowType());
        // Binarized red turns black at the center pixel.
        assertEquals(Color.BLACK, picture.getBitmap().getPixel(20, 20));

        Dialog dialog = doubleTap(picture);
        dialog.findViewById(R.id.rb_gray).performClick();
        settle();
        int gray = picture.getBitmap().getPixel(20, 20);
        // A gray pixel has equal red and green values, both strictly between 0 and 255.
        assertEquals(Color.red(gray), Color.green(gray));
        assertTrue(Color.red(gray) > 0 && Color.red(gray) < 255);

        dialog.findViewById(R.id.rb_binarization).performClick();
        settle();
        ((Switch) dialog.findViewById(R.id.sw_reverse)).setChecked(true);
        settle();
        // Reversing the binarized picture turns the center pixel from black to white.
        assertTrue(picture.isReverse());
        assertEquals(Color.WHITE, picture.getBitmap().getPixel(20, 20));

        dialog.findViewById(R.id.rb_shake).performClick();
        settle();
        // Show type 3 goes with rb_shake and show type 4 with rb_stroke. Each mode is applied off
        // the main thread, so the test settles before each check.
        assertEquals(3, picture.getImageShowType());
        dialog.findViewById(R.id.rb_stroke).performClick();
        settle();
        assertEquals(4, picture.getImageShowType());
    }
}
