/*
 * Round-trips fonts and labels through their Room databases: insert, look up by name, list, update
 * and delete. Each DAO call runs on a worker thread, and each test ends with its table empty so
 * that later tests start clean.
 */
package cc.fenlabex.printbai.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import cc.fenlabex.printbai.data.dao.FontDao;
import cc.fenlabex.printbai.data.dao.label.LabelDao;
import cc.fenlabex.printbai.data.module.FontBean;
import cc.fenlabex.printbai.data.module.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseTest {

    /** The app calls its DAOs on the disk thread; Room refuses the main thread. */
    private static <T> T offMain(Callable<T> work) throws Exception {
        // A new single-thread executor per call; get blocks until the work ends and rethrows any
        // failure wrapped in an ExecutionException, which fails the test.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static FontBean font(String name, String path) {
        // Every test font has type 1; only the name and path vary.
        return new FontBean.Builder().setFontName(name).setFontPath(path).setFontType(1).build();
    }

    @Test
    public void fontsAreStoredFoundListedAndDeleted() throws Exception {
        FontDao dao = FontDatabase.getInstance(RuntimeEnvironment.getApplication()).getFontDao();
        offMain(() -> dao.insertFont(font("Alpha", "/f/alpha.ttf")));
        offMain(() -> dao.insertFont(font("Beta", "/f/beta.ttf")));

        assertEquals("/f/alpha.ttf", offMain(() -> dao.getFontByName("Alpha")).getFontPath());
        // Beta, inserted after Alpha, comes first in the list.
        assertEquals("Beta", offMain(dao::getAllFonts).get(0).getFontName());
        // Delete by name reports one row removed.
        assertEquals(1, (int) offMain(() -> dao.deleteFontByName("Alpha")));
        assertNull(offMain(() -> dao.getFontByName("Alpha")));
        // the database outlives this test (one per process): leave it empty
        offMain(() -> dao.deleteFontByName("Beta"));
        assertEquals(0, offMain(dao::getAllFonts).size());
    }

    private static Label label(String name, String modification) {
        // The constructor takes the name, a time and the preview path; the modification time and
        // template path are set afterwards.
        Label label = new Label(name, "2026-12-01 10:00:00", "/preview/" + name + ".png");
        label.setModification(modification);
        label.setTmpPath("/template/" + name + ".tmp");
        return label;
    }

    @Test
    public void labelsAreStoredFoundUpdatedListedNewestFirstAndDeleted() throws Exception {
        LabelDao dao = LabelDatabase.getInstance(RuntimeEnvironment.getApplication()).getLabelDao();
        offMain(() -> dao.insertLabel(label("old", "2026-12-02 09:00:00")));
        offMain(() -> dao.insertLabel(label("new", "2026-12-03 09:00:00")));

        Label found = offMain(() -> dao.getLabelByName("old"));
        assertEquals("/template/old.tmp", found.getTmpPath());
        // The stored count starts at 0, so one increment gives 1 after the update.
        found.setCount(found.getCount() + 1);
        // Moving old's modification time past new's puts it first in the newest-first list below.
        found.setModification("2026-12-04 09:00:00");
        // The update reports one changed row.
        assertEquals(1, (int) offMain(() -> dao.updateLabel(found)));
        assertEquals(1, offMain(() -> dao.getLabelByName("old")).getCount());

        assertEquals("old", offMain(dao::getAllLabels).get(0).getName());
        assertEquals(1, (int) offMain(() -> dao.deleteLabelByName("old")));
        assertNull(offMain(() -> dao.getLabelByName("old")));
        offMain(() -> dao.deleteLabelByName("new"));
        assertEquals(0, offMain(dao::getAllLabels).size());
    }
}
