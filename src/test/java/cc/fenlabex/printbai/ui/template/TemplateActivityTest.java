/*
 * Robolectric tests drive TemplateActivity from end to end. Template zips are laid out under the
 * ServerFolder root, the online page lists them as categories and rows, a download stores a Label
 * in the Room database, and the local page reads that database back. Each test must leave an
 * activity in controller, either through open() or by assigning it directly, because closeScreen
 * tears it down and then empties the database. Asynchronous work is waited for with await, which
 * polls a condition while idling the main looper. DAO calls go through db on a worker thread, and
 * drainDisk flushes the local page's disk executor through reflection.
 */
package cc.fenlabex.printbai.ui.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.LabelDatabase;
import cc.fenlabex.printbai.data.dao.label.LabelDao;
import cc.fenlabex.printbai.data.module.Label;
import cc.fenlabex.printbai.data.module.Unit;
import cc.fenlabex.printbai.labelio.AppExecutors;
import cc.fenlabex.printbai.labelio.LabelFileIO;
import cc.fenlabex.printbai.labelio.SharedPrefsUtils;
import cc.fenlabex.printbai.ui.home.MainActivity;
import app.download.net.DownloadManager;
import app.util.common.FileUtils;
import printsdk.core.common.channel.DeviceChannel;
import vendor.ServerFolder;

/**
 * The templates screen against the vendor server stand-in: online categories, download and open,
 * and the local list with its edit mode.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateActivityTest {

    /**
     * A class rule is created once for the whole class, so every test writes under the same root.
     * Each test puts its categories under a different language folder, so each category list still
     * holds exactly one entry.
     */
    @ClassRule
    public static ServerFolder folder = new ServerFolder();

    /**
     * Assigned by open() or by the editor test, and read by closeScreen after every test. If a
     * test left it unset, the pause call in closeScreen would throw.
     */
    private ActivityController<TemplateActivity> controller;

    /** Opens the screen; the next test gets its own, as the page fragments are shared until destroyed. */
    private TemplateActivity open() {
        // setup() runs the activity through create, start and resume, so the pages are attached
        // before the test looks for their views.
        controller = Robolectric.buildActivity(TemplateActivity.class).setup();
        return controller.get();
    }

    /** The database outlives each test's app, so every test leaves it empty. */
    @After
    public void closeScreen() throws Exception {
        // The screen is torn down before the rows are cleared, so no page is still reading the
        // database while its labels are deleted.
        controller.pause().stop().destroy();
        // Rows are deleted one at a time by name, using whatever getAllLabels returns. The whole
        // loop runs inside one db call, off the main thread.
        LabelDao dao = LabelDatabase.getInstance(RuntimeEnvironment.getApplication()).getLabelDao();
        db(() -> {
            for (Label label : dao.getAllLabels()) {
                dao.deleteLabelByName(label.getName());
            }
            return null;
        });
    }

    @Test
    public void onlineTemplateDownloadsIntoTheDatabaseThenOpens() throws Exception {
        // No language is stored for this test, and the assertion below expects the category from
        // the English folder.
        File group = new File(folder.getRoot(), "file/temp/label/template_en/Shop");
        group.mkdirs();
        // The zip's file name, without the .zip extension, is what the row shows as the template
        // name.
        zipTemplate(new File(group, "Price tag.zip"), label("Price tag", 40, 30));
        LabelDao dao = LabelDatabase.getInstance(RuntimeEnvironment.getApplication()).getLabelDao();

        TemplateActivity activity = open();
        RecyclerView categories = activity.findViewById(R.id.rv_online);
        // RecyclerView only adds child views when it is laid out, so layout() is called inside the
        // condition on every poll.
        await(() -> layout(categories).getChildCount() == 1);
        assertEquals("Shop", ((TextView) categories.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        categories.getChildAt(0).performClick();
        // Tapping a category opens a popup window whose list of templates is fetched
        // asynchronously, so the test first waits for the window to exist.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = window.getContentView().findViewById(R.id.rv_list);
        await(() -> layout(list).getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Price tag", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        TextView button = row.findViewById(R.id.tv_download);
        // The button reads Download while the template is not stored locally.
        await(() -> "Download".contentEquals(button.getText()));

        button.performClick();
        // Once the download and unpacking finish, the button turns to Open and the label appears
        // in the database. It has the one unit that label() gives it and a tmp file on disk.
        await(() -> "Open".contentEquals(button.getText()));
        Label stored = db(() -> dao.getLabelByName("Price tag"));
        assertNotNull(stored);
        assertEquals(1, stored.getUnits().size());
        assertTrue(new File(stored.getTmpPath()).isFile());

        // The second tap opens the template. That finishes the screen and counts one use, so the
        // stored count goes from 0 to 1.
        button.performClick();
        await(activity::isFinishing);
        assertEquals(1, db(() -> dao.getLabelByName("Price tag")).getCount());
    }

    @Test
    public void onlinePageAsksForTheChosenLanguagesList() throws Exception {
        // The stored language "fr" makes the page ask for the template_fr folder.
        new File(folder.getRoot(), "file/temp/label/template_fr/Boutique").mkdirs();
        // The preference persists for later work in the same test, and the category list is
        // fetched when the activity opens.
        SharedPrefsUtils.put(RuntimeEnvironment.getApplication(), "language", "fr");

        RecyclerView categories = open().findViewById(R.id.rv_online);
        await(() -> layout(categories).getChildCount() == 1);
        assertEquals("Boutique", ((TextView) categories.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void onlinePageGivesTraditionalChineseWithItsScriptTheChineseList() throws Exception {
        // For Chinese written in traditional script, the list comes from the plain "template"
        // folder, with no language suffix.
        new File(folder.getRoot(), "file/temp/label/template/Taiwan").mkdirs();
        Locale locale = Locale.getDefault();
        // Locale.setDefault changes the whole JVM, so the finally block restores the previous
        // locale for the tests that follow.
        Locale.setDefault(new Locale.Builder().setLanguage("zh").setRegion("TW").setScript("Hant").build());
        try {
            RecyclerView categories = open().findViewById(R.id.rv_online);
            await(() -> layout(categories).getChildCount() == 1);
            assertEquals("Taiwan", ((TextView) categories.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void onlineListKeepsItsRowsOnAnUnreadableAnswerAndABrokenTemplateStaysToDownload() throws Exception {
        File group = new File(folder.getRoot(), "file/temp/label/template_es/Tienda");
        group.mkdirs();
        // The file carries the .zip name but holds plain text, so downloading it succeeds and
        // unpacking it cannot.
        Files.write(new File(group, "Roto.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        SharedPrefsUtils.put(RuntimeEnvironment.getApplication(), "language", "es");
        TemplateActivity activity = open();
        RecyclerView categories = activity.findViewById(R.id.rv_online);
        await(() -> layout(categories).getChildCount() == 1);

        // getInstance returns the page object that the activity is showing.
        OnlineTemplateFragment page = OnlineTemplateFragment.getInstance();
        // The refresh indicator is switched on by hand, so the next lines can show that both bad
        // answers switch it off again.
        page.refreshLayout.setRefreshing(true);
        // The callback is called directly: first with an empty body, then with JSON whose code is
        // 500. Neither answer may clear the category that is already listed.
        new TemplateListCallback(page).onResponse(200, "");
        new TemplateListCallback(page).onResponse(200, "{\"code\":500}");
        // Runs whatever the callbacks posted to the main thread before the refresh state and the
        // rows are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.refreshLayout.isRefreshing());
        assertEquals(1, layout(categories).getChildCount());

        categories.getChildAt(0).performClick();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        RecyclerView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rv_list);
        await(() -> layout(list).getChildCount() == 1);
        TextView button = list.getChildAt(0).findViewById(R.id.tv_download);
        // The label is read from resources so the check does not depend on the shown text's
        // language.
        String download = button.getContext().getString(R.string.str_download);
        await(() -> download.contentEquals(button.getText()));
        button.performClick();
        // The private downloader field is reached through reflection so the test can see when its
        // task list has emptied.
        Field downloader = OnlineTemplateFragment.class.getDeclaredField("downloader");
        downloader.setAccessible(true);
        // The download is written into the app's template directory under the server's file name.
        File zip = new File(FileUtils.getTemplateFile(activity), "Roto.zip");
        // The download's slot is freed once its listener has run.
        await(() -> zip.isFile() && ((DownloadManager) get(downloader, page)).getTasks().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The broken zip was never stored as a label, so the row still offers the download.
        assertEquals(download, button.getText().toString());
    }

    @Test
    public void localListChangesOnTheMainThreadAndEmptiesWhenItsLabelsAreDeletedElsewhere() throws Exception {
        LabelDao dao = LabelDatabase.getInstance(RuntimeEnvironment.getApplication()).getLabelDao();
        // Both labels are stored before the screen opens, so the first load of the local page
        // shows two rows.
        db(() -> { dao.insertLabel(label("First", 40, 30)); dao.insertLabel(label("Second", 40, 30)); return null; });
        TemplateActivity activity = open();
        // rb_local switches to the local page. Its RecyclerView is inflated later, so the test
        // waits until the view can be found from the decor view.
        activity.findViewById(R.id.rb_local).performClick();
        await(() -> layout((ViewGroup) activity.getWindow().getDecorView()).findViewById(R.id.rv_template) != null);
        RecyclerView list = activity.findViewById(R.id.rv_template);
        await(() -> layout(list).getChildCount() == 2);
        LocalTemplateFragment page = LocalTemplateFragment.getInstance();

        // Deleted in edit mode: the rows leave the list when the main thread takes the change.
        list.getChildAt(0).performLongClick();
        // Check-all selects both rows before delete is pressed.
        activity.findViewById(R.id.ll_check_all).performClick();
        activity.findViewById(R.id.ll_delete).performClick();
        // Once the disk thread has finished the delete, the adapter still holds 2 items. The item
        // list changes only when the main looper runs the posted update.
        drainDisk(page);
        assertEquals(2, list.getAdapter().getItemCount());
        await(() -> layout(list).getChildCount() == 0);

        // Stored again, the label shows on the next resume; deleted elsewhere, it goes on the one after.
        db(() -> dao.insertLabel(label("First", 40, 30)));
        // Pausing and resuming reloads the page from the database.
        controller.pause().resume();
        drainDisk(page);
        // The reload has read the stored label, but the adapter stays empty until the main thread
        // applies the result.
        assertEquals(0, list.getAdapter().getItemCount());
        await(() -> layout(list).getChildCount() == 1);
        boolean[] told = {false};
        // The observer records the adapter's change notice, so the test can tell that the emptying
        // came from a reload and not from an unchanged list.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        db(() -> dao.deleteLabelByName("First"));
        controller.pause().resume();
        // When the list is empty, the no_content view is shown in its place.
        await(() -> told[0] && activity.findViewById(R.id.no_content).getVisibility() == View.VISIBLE);
        assertEquals(0, layout(list).getChildCount());
    }

    @Test
    public void localPageReloadsWhenShownListsNewestFirstAndDeletesInEditMode() throws Exception {
        LabelDao dao = LabelDatabase.getInstance(RuntimeEnvironment.getApplication()).getLabelDao();
        Label older = label("Older", 40, 30);
        // The two modification strings order Newer before Older, so Newer becomes row 0.
        older.setModification("2024-01-01 10:00:00");
        Label newer = label("Newer", 50, 25);
        newer.setModification("2024-06-01 10:00:00");
        // The stored count of 3 is what the row shows after "Used:".
        newer.setCount(3);
        TemplateActivity activity = open();
        // Stored while the online page shows, as a download does: the local page shows them once
        // it is turned to.
        db(() -> { dao.insertLabel(older); dao.insertLabel(newer); return null; });
        // Turning to the local page loads it, which picks up the rows inserted after the activity
        // opened.
        activity.findViewById(R.id.rb_local).performClick();
        await(() -> layout((ViewGroup) activity.getWindow().getDecorView()).findViewById(R.id.rv_template) != null);
        RecyclerView list = activity.findViewById(R.id.rv_template);
        await(() -> layout(list).getChildCount() == 2);
        View first = list.getChildAt(0);
        // Each row formats its fields with a label prefix, and the size is shown as width x
        // height.
        assertEquals("Name: Newer", text(first, R.id.tv_name));
        assertEquals("Size: 50x25", text(first, R.id.tv_size));
        assertEquals("Used: 3", text(first, R.id.tv_count));

        // The share control only shows a toast.
        activity.findViewById(R.id.ll_shard).performClick();
        assertEquals("Not open yet", ShadowToast.getTextOfLatestToast());

        // A long click enters edit mode, which shows the cv_control bar holding check-all and
        // delete.
        first.performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_control).getVisibility());
        activity.findViewById(R.id.ll_check_all).performClick();
        activity.findViewById(R.id.ll_delete).performClick();
        await(() -> activity.findViewById(R.id.no_content).getVisibility() == View.VISIBLE);
        // The delete reaches the database as well as the list.
        assertTrue(db(dao::getAllLabels).isEmpty());
    }

    @Test
    public void editorsTemplateButtonOpensTheScreenAndATappedLocalLabelIsCountedAndAppearsInTheEditor() throws Exception {
        LabelDao dao = LabelDatabase.getInstance(RuntimeEnvironment.getApplication()).getLabelDao();
        Label saved = label("Shelf", 40, 30);
        saved.getUnits().get(0).setFont("思源黑体.otf");
        // As the editor saves one: the row points at the label's file.
        File tmp = new File(folder.getRoot(), "Shelf.tmp");
        // saveLabel returns true when the label file was written.
        assertTrue(LabelFileIO.saveLabel(saved, tmp.getPath()));
        // The database row points at the file that was just written.
        saved.setTmpPath(tmp.getPath());
        db(() -> { dao.insertLabel(saved); return null; });
        // MainActivity is built with storage, camera and Bluetooth permissions already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<MainActivity> editor = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            MainActivity main = editor.get();
            main.findViewById(R.id.ll_template).performClick();
            // The intent MainActivity started is reused to build the templates screen, as the
            // system would start it.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(TemplateActivity.class.getName(), intent.getComponent().getClassName());

            // Stored in controller so closeScreen destroys this screen too.
            controller = Robolectric.buildActivity(TemplateActivity.class, intent).setup();
            TemplateActivity activity = controller.get();
            activity.findViewById(R.id.rb_local).performClick();
            await(() -> layout((ViewGroup) activity.getWindow().getDecorView()).findViewById(R.id.rv_template) != null);
            RecyclerView list = activity.findViewById(R.id.rv_template);
            await(() -> layout(list).getChildCount() == 1);
            list.getChildAt(0).performClick();
            // The label view is child 0 of the miv_consumable card, and each element it loads
            // becomes a child of it.
            ViewGroup labelView = (ViewGroup) ((ViewGroup) main.findViewById(R.id.miv_consumable)).getChildAt(0);
            await(() -> labelView.getChildCount() == 1);
            assertEquals("Shelf", ((TextView) labelView.getChildAt(0)).getText().toString());
            // The use is counted and the templates screen closes.
            assertEquals(1, db(() -> dao.getLabelByName("Shelf")).getCount());
            assertTrue(activity.isFinishing());
        } finally {
            editor.pause().stop().destroy();
            // The device channel is closed after the editor, whether or not the assertions passed.
            DeviceChannel.getInstance().close();
        }
    }

    /**
     * Builds a label with a fixed modification time, a preview file named after the label, and one
     * 100x30 TEXT unit whose content is the name.
     */
    private static Label label(String name, int width, int height) {
        Label label = new Label(name, "2024-01-01 09:00:00", name + ".png");
        label.setWidth(width);
        label.setHeight(height);
        Unit text = new Unit();
        text.setName("TEXT");
        text.setContent(name);
        text.setWidth(100);
        text.setHeight(30);
        label.addUnit(text);
        return label;
    }

    /** A template zip as the server holds it: the label file and its preview picture. */
    private static void zipTemplate(File zip, Label label) throws Exception {
        // The label file is written to the server root first, and its file name becomes the name
        // of the zip entry.
        File tmp = new File(folder.getRoot(), label.getName() + ".tmp");
        assertTrue(LabelFileIO.saveLabel(label, tmp.getPath()));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             FileInputStream in = new FileInputStream(tmp)) {
            out.putNextEntry(new ZipEntry(tmp.getName()));
            in.transferTo(out);
            out.putNextEntry(new ZipEntry(label.getName() + ".png"));
            // Only the opening bytes of the PNG signature are written, not a whole image.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
    }

    /** Waits until the page's disk thread has run what was handed to it so far. */
    private static void drainDisk(LocalTemplateFragment page) throws Exception {
        // appExecutors is private, so it is read through reflection. The latch is counted down by
        // a task queued behind the page's earlier disk work.
        Field executors = LocalTemplateFragment.class.getDeclaredField("appExecutors");
        executors.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((AppExecutors) executors.get(page)).getDiskIO().execute(done::countDown);
        // The test fails if the disk thread has not reached the latch within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /**
     * Turns the checked IllegalAccessException into an AssertionError, so the read can sit inside
     * a BooleanSupplier lambda.
     */
    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** The app calls its DAOs on the disk thread; Room refuses the main thread. */
    private static <T> T db(Callable<T> work) throws Exception {
        // get() blocks until the work finishes. An exception thrown by the work comes back wrapped
        // in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Measures and lays the view out at an exact 1080x1920, so a RecyclerView attaches rows for
     * its items. The same view is returned for chaining.
     */
    private static <T extends ViewGroup> T layout(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop makes at most 750 passes of 20 ms, about 15 s. Then the condition is checked
        // once more, and a false result fails the test.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
