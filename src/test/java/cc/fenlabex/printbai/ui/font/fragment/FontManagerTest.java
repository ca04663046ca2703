/*
 * Runs FontManagerActivity against a local server folder of six fonts and checks the online list,
 * downloading, deleting, pausing, the three-download cap, search and language filters, and the
 * downloaded-fonts list. putFonts fills the class-wide folder once. Each test opens the activity,
 * takes the OnlineFontFragment in fl_container and waits for its six rows; close() destroys the
 * activity and removes the database rows a test may have left. Helpers find rows by adapter
 * position after forcing a layout, and wait in one of two ways: by pumping the main looper (await)
 * or by spinning without it (spinUntil). Room calls run on a separate thread through offMain.
 */
package cc.fenlabex.printbai.ui.font.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.data.FontDatabase;
import cc.fenlabex.printbai.data.dao.FontDao;
import cc.fenlabex.printbai.data.module.FontBean;
import cc.fenlabex.printbai.ui.font.FontManagerActivity;
import vendor.ServerFolder;

/**
 * Settings' font manager against the vendor server stand-in: Alpha (简英) and Beta (日韩) are
 * small zips of a font and its picture; Big1..Big4 are 16 MB (sparse) files without remark that
 * stay downloading long enough to be paused or to fill the three download slots.
 */
@RunWith(RobolectricTestRunner.class)
public class FontManagerTest {

    /**
     * As a class rule, one server folder filled by putFonts serves every test in the class.
     */
    @ClassRule
    public static ServerFolder folder = new ServerFolder();

    private ActivityController<FontManagerActivity> controller;
    private OnlineFontFragment fragment;
    private FontDao fontDao;

    @BeforeClass
    public static void putFonts() throws Exception {
        // Each font is name.zip and name.png, plus an optional name.txt holding its language
        // remark.
        File fonts = folder.newFolder("font");
        // Every font on the server has its picture beside it.
        zip(new File(fonts, "Alpha.zip"), "Alpha.ttf", "Alpha.png");
        new File(fonts, "Alpha.png").createNewFile();
        new File(fonts, "Beta.png").createNewFile();
        Files.write(new File(fonts, "Alpha.txt").toPath(), "简英".getBytes(StandardCharsets.UTF_8));
        zip(new File(fonts, "Beta.zip"), "Beta.ttf", "Beta.png");
        Files.write(new File(fonts, "Beta.txt").toPath(), "日韩".getBytes(StandardCharsets.UTF_8));
        // Four large fonts, Big1 to Big4, each with a picture and no remark.
        for (int i = 1; i <= 4; i++) {
            new File(fonts, "Big" + i + ".png").createNewFile();
            try (RandomAccessFile big = new RandomAccessFile(new File(fonts, "Big" + i + ".zip"), "rw")) {
                // 16 << 20 is 16,777,216 bytes. setLength grows the file to that size without the
                // test writing the bytes, so a download lasts long enough to be caught midway.
                big.setLength(16 << 20);
            }
        }
    }

    @Before
    public void openFontManager() {
        controller = Robolectric.buildActivity(FontManagerActivity.class).setup();
        // The online list is the fragment that sits in fl_container once the activity has started.
        fragment = (OnlineFontFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fl_container);
        fontDao = fragment.fontDao;
        // Six rows: Alpha at 0, Beta at 1, and the four Big fonts at 2 to 5, with Big1 at 2; the
        // tests pick fonts by these positions.
        await(() -> fragment.displayedFonts.size() == 6);
    }

    @After
    public void close() {
        // The activity is destroyed before the rows are removed, and the names cover every font a
        // test here inserts or may have finished downloading.
        controller.pause().stop().destroy();
        // the font database outlives this test (one per process): leave it empty
        for (String name : new String[]{"Alpha", "Big1", "Big2", "Big3"}) {
            offMain(() -> fontDao.deleteFontByName(name));
        }
    }

    @Test
    public void listShowsTheServersFontsWithTheirLanguageBadges() {
        assertEquals("Alpha", name(0));
        // Alpha's remark turns on the simplified and English badges and leaves Japanese off, while
        // Beta shows Japanese and not simplified.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.iv_simplified).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.iv_english).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.iv_japanese).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.iv_japanese).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.iv_simplified).getVisibility());
    }

    @Test
    public void tapDownloadsUnzipsStoresAndNamesTheFont() {
        FontBean alpha = download(0);
        // Downloads land in "font" under the app's files directory; the zip is saved there as
        // "Alpha" and unpacked beside it.
        File fontDir = new File(controller.get().getFilesDir(), "font");
        assertEquals(new File(fontDir, "Alpha.ttf").getAbsolutePath(), alpha.getFontPath());
        assertEquals(new File(fontDir, "Alpha.png").getAbsolutePath(), alpha.getFontImg());
        assertFalse("the zip is gone once unzipped", new File(fontDir, "Alpha").exists());
        // The stored database row has the same font path as the bean; the lookup runs off the main
        // thread.
        assertEquals(alpha.getFontPath(), offMain(() -> fontDao.getFontByName("Alpha")).getFontPath());
        assertEquals("Alpha downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnADownloadedFontAsksThenDeletesItsFilesAndRow() {
        FontBean alpha = download(0);
        File font = new File(alpha.getFontPath());
        // The same progress control that starts a download opens a confirm dialog once the font is
        // stored.
        row(0).findViewById(R.id.dp_progress).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting empties the bean's path. The looper is pumped until that happens, and then both
        // the file and the database row must be gone.
        await(() -> alpha.getFontPath().isEmpty());
        assertFalse(font.exists());
        assertNull(offMain(() -> fontDao.getFontByName("Alpha")));
    }

    @Test
    public void tapWhileDownloadingPauses() {
        // Big1 is taken before the taps so its pause flag can be watched afterwards.
        FontBean big = fragment.displayedFonts.get(2);
        tap(2);
        // spinUntil leaves the main looper alone while the download runs on network threads, so
        // the task is seen while it is still running.
        spinUntil(() -> fragment.downloadManager.getTasks().size() == 1);
        tap(2);
        spinUntil(big::isPause);
        assertTrue(fragment.downloadManager.getTasks().isEmpty());
        // A paused download keeps its partial file "Big1_font" and does not create the finished
        // "Big1".
        assertTrue(new File(controller.get().getFilesDir(), "font/Big1_font").exists());
        assertFalse(new File(controller.get().getFilesDir(), "font/Big1").exists());
    }

    @Test
    public void aFourthDownloadAtOnceIsRefused() {
        // Positions 2, 3 and 4 are Big1 to Big3. After each tap the task count must reach 1, 2 and
        // then 3 before the next tap.
        for (int i = 2; i < 5; i++) {
            tap(i);
            // The count is copied into a local variable so the lambda captures an effectively
            // final value.
            int running = i - 1;
            spinUntil(() -> fragment.downloadManager.getTasks().size() == running);
        }
        // Big4 at position 5 would be a fourth running download.
        tap(5);
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.showedToast("At most three downloads can run at once"));
    }

    @Test
    public void searchAndLanguageFiltersNarrowTheList() {
        SearchView search = controller.get().findViewById(R.id.sv_search);
        // "big" matches Big1 to Big4 regardless of case, which gives 4 of the 6 rows.
        search.setQuery("big", false);
        assertEquals(4, fragment.displayedFonts.size());
        search.setQuery("", false);
        // The Japanese box alone leaves Beta, and adding English leaves no font, so checked boxes
        // combine to narrow the list rather than widen it.
        controller.get().findViewById(R.id.cb_japanese).performClick();
        assertEquals(1, fragment.displayedFonts.size());
        assertEquals("Beta", fragment.displayedFonts.get(0).getFontName());
        controller.get().findViewById(R.id.cb_english).performClick();
        assertTrue(fragment.displayedFonts.isEmpty());
    }

    @Test
    public void searchTakesPunctuationAsTextAndStillNarrowsWhenTheListComesBackFromTheBackStack() {
        SearchView search = controller.get().findViewById(R.id.sv_search);
        // As a regular expression, "(" would not compile and "a." would match names such as Alpha;
        // taken as plain text, neither matches any name, so the list empties.
        search.setQuery("(", false);
        assertTrue(fragment.displayedFonts.isEmpty());
        search.setQuery("a.", false);
        assertTrue(fragment.displayedFonts.isEmpty());
        search.setQuery("", false);

        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // Replacing the fragment and popping the back stack rebuilds its view; search must still
        // narrow the reloaded list.
        fragments.beginTransaction().replace(R.id.fl_container, new Fragment()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        fragments.popBackStackImmediate();
        // After the pop, the list reloads all six fonts before the query is set.
        await(() -> fragment.displayedFonts.size() == 6);
        // Upper-case "BIG" still gives the four Big fonts.
        search.setQuery("BIG", false);
        assertEquals(4, fragment.displayedFonts.size());
    }

    @Test
    public void downloadedFontsSlideOutAndReloadOnTheMainThreadWhenShownAgain() throws Exception {
        for (String name : new String[]{"Alpha", "Big1", "Big2"}) {
            // The rows go straight into the database without downloading; only the name and
            // picture path are set.
            FontBean font = new FontBean();
            font.setFontName(name);
            font.setFontImg(new File(controller.get().getFilesDir(), name + ".png").getPath());
            offMain(() -> fontDao.insertFont(font));
        }
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        DownloadedFontFragment downloaded = new DownloadedFontFragment();
        fragments.beginTransaction().replace(R.id.fl_container, downloaded).commitNow();
        RecyclerView list = downloaded.recyclerView;
        // layout() forces a measure so the recycler creates its rows; three rows means every
        // inserted font is shown.
        await(() -> layout(list).getChildCount() == 3);

        // Newest name first: Big2, Big1, Alpha. The first row slides out, then the new last one.
        slideOut(row(list, 0));
        // Once Big2 slides out, Big1 is at the top; the next slide removes row 1, Alpha, which
        // leaves only Big1.
        assertEquals("Big1", name(list, 0));
        slideOut(row(list, 1));
        assertEquals(1, layout(list).getChildCount());
        assertEquals("Big1", name(list, 0));

        // The last font goes elsewhere. Shown again, the list reloads on the disk thread and
        // changes only when the main thread takes the result.
        offMain(() -> fontDao.deleteFontByName("Big1"));
        // Hiding and then showing the fragment starts its reload; Big1 has already been deleted
        // from the database by then.
        fragments.beginTransaction().hide(downloaded).commitNow();
        fragments.beginTransaction().show(downloaded).commitNow();
        CountDownLatch loaded = new CountDownLatch(1);
        // This latch task is queued on the disk executor after the reload that show() started.
        downloaded.appExecutors.getDiskIO().execute(loaded::countDown);
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
        // The fragment's list still holds Big1, because the reload's result has not yet been
        // applied on the main thread.
        assertEquals(1, downloaded.fonts.size());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper runs, the empty result is applied: there are no rows and the
        // empty-state view shows.
        assertEquals(0, layout(list).getChildCount());
        assertEquals(View.VISIBLE, downloaded.getView().findViewById(R.id.item_not_content).getVisibility());
    }

    /** Taps the row's delete and runs its slide from start to end, as drawn frames would. */
    private static void slideOut(View row) {
        // In this row tv_download is the delete control, and clicking it starts the slide
        // animation.
        row.findViewById(R.id.tv_download).performClick();
        Animation slide = row.getAnimation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        // The two transformations, at now and one second later, start the animation and carry it
        // past its end, so whatever happens when the slide ends runs here.
        slide.getTransformation(now, new Transformation());
        slide.getTransformation(now + 1000, new Transformation());
    }

    private FontBean download(int position) {
        tap(position);
        FontBean font = fragment.displayedFonts.get(position);
        // The toast after a download marks that it has finished, and at that point the bean must
        // have a font path.
        await(() -> ShadowToast.getLatestToast() != null);
        assertNotNull(font.getFontPath());
        return font;
    }

    private void tap(int position) {
        row(position).findViewById(R.id.dp_progress).performClick();
    }

    private String name(int position) {
        return name(fragment.recyclerView, position);
    }

    private static String name(RecyclerView list, int position) {
        return ((android.widget.TextView) row(list, position).findViewById(R.id.tv_name)).getText().toString();
    }

    private View row(int position) {
        return row(fragment.recyclerView, position);
    }

    private static View row(RecyclerView list, int position) {
        // Rows are found by adapter position after a fresh layout, so the view holder exists even
        // though no frame was drawn.
        return layout(list).findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView layout(RecyclerView list) {
        // Measures and lays out at a fixed 1080x4000 px so the recycler binds its rows without
        // waiting for a drawn frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds.
     */
    private static void await(BooleanSupplier condition) {
        // 400 rounds of 50 ms make the 20 seconds. Each round runs queued main-thread work and
        // then sleeps so background threads can move on.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs work posted during the last sleep before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits, without running the main looper, for the network threads to reach the state.
     */
    private static void spinUntil(BooleanSupplier condition) {
        // Busy-waits until a 20-second deadline; the condition is checked once more afterwards, so
        // a timeout fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.onSpinWait();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Room refuses the main thread, as the app's DAO calls run on its disk thread. */
    private static <T> T offMain(Callable<T> work) {
        try {
            // A new single-thread executor is used for each call. get() blocks until the work ends
            // and rethrows any failure wrapped, which is then turned into an AssertionError.
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void zip(File zip, String... entries) throws Exception {
        // Each entry is written with its own name as its content; closing the stream closes the
        // last entry and finishes the zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
