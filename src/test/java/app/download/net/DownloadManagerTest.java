/*
 * Tests DownloadManager against a VendorServer that serves a temporary folder, started before each
 * test and stopped after it. The "download.server" property points the manager's requests at that
 * server. Each test waits on an Events latch for the one ending callback and then checks what the
 * callbacks recorded. The tests cover text from post and get, saved and resumed files, restarting
 * when the whole file is sent, percent progress, 404 failures and a target folder that cannot be
 * made.
 */
package app.download.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cc.fenlabex.printbai.data.module.AppEntity;
import cc.fenlabex.printbai.data.module.OnlineTemplate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import vendor.VendorServer;

/**
 * DownloadManager against the vendor server stand-in on 127.0.0.1, reached through the
 * "download.server" setting while the code keeps its own host names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VendorServer server;
    /**
     * Filled from seed 9, so the bytes are the same on every run; saved files are compared byte
     * for byte against this array.
     */
    private final byte[] zip = new byte[50000];
    private final String zipUrl = "https://templates.example/file/temp/label/template_en/Shipping/Parcel.zip";

    @Before
    public void startServer() throws Exception {
        File root = folder.newFolder("server");
        new File(root, "app").mkdirs();
        // The post test expects the app list to report an app name and version code "7" that match
        // this file name.
        new File(root, "app/Label Maker_7_1.0.7.apk").createNewFile();
        File group = new File(root, "file/temp/label/template_en/Shipping");
        group.mkdirs();
        new Random(9).nextBytes(zip);
        Files.write(new File(group, "Parcel.zip").toPath(), zip);
        server = new VendorServer(root);
        // The property is built from getPort rather than from the 0 passed to start, so it names
        // the port the server reports.
        server.start(0);
        System.setProperty("download.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // Cleared so that later tests in the same JVM do not send requests to a stopped server.
        System.clearProperty("download.server");
        server.stop();
    }

    @Test
    public void postAndGetBringBackTheListsTheServerHolds() throws Exception {
        Events apps = new Events();
        new DownloadManager().post("https://www.vendor.example/api/app/list", apps);
        apps.await();
        AppEntity.DataBean app = new Gson().fromJson(apps.text, AppEntity.class).getData().get(0);
        assertEquals("Label Maker", app.getAppName());
        assertEquals("7", app.getAppVersionCode());

        Events list = new Events();
        new DownloadManager().get("https://templates.example/file/temp/label/template_en.json", list);
        list.await();
        List<OnlineTemplate> templates = new Gson().fromJson(list.text, new TypeToken<List<OnlineTemplate>>() {}.getType());
        assertEquals("Shipping", templates.get(0).getName());
        assertEquals("Parcel", templates.get(0).getTemplates().get(0).getTitle());
        // The list gives each template's size as its byte count in text, here "50000".
        assertEquals(String.valueOf(zip.length), templates.get(0).getTemplates().get(0).getFileSize());
    }

    @Test
    public void downloadToSavesTheFileAndAMissingFileIsAFailure() throws Exception {
        File saved = new File(folder.getRoot(), "template/Parcel.zip");
        Events download = new Events();
        new DownloadManager().downloadTo(zipUrl, saved.getPath(), download);
        download.await();
        assertTrue(download.completed);
        // The folder "template" does not exist beforehand, so this also shows that downloadTo
        // creates missing parent folders.
        assertArrayEquals(zip, Files.readAllBytes(saved.toPath()));

        File missing = new File(folder.getRoot(), "template/Gone.zip");
        Events failed = new Events();
        new DownloadManager().downloadTo(zipUrl.replace("Parcel", "Gone"), missing.getPath(), failed);
        failed.await();
        assertFalse(failed.completed);
        // A missing file reaches onFailure with the message "response code 404" and leaves nothing
        // at the target path.
        assertEquals("response code 404", failed.error.getMessage());
        assertFalse(missing.exists());
    }

    @Test
    public void downloadFileResumesAPartialFileAndAMissingFileIsAFailure() throws Exception {
        File dir = folder.newFolder("font");
        // A 20000-byte prefix stored under the name plus "_font" is the partial file. The
        // assertions expect all 50000 bytes under the plain name afterwards and the partial file
        // removed.
        Files.write(new File(dir, "Parcel_font").toPath(), Arrays.copyOf(zip, 20000));
        Events download = new Events();
        new DownloadManager().downloadFile(zipUrl, dir.getPath(), "Parcel", download);
        download.await();
        assertTrue(download.completed);
        assertArrayEquals(zip, Files.readAllBytes(new File(dir, "Parcel").toPath()));
        assertFalse(new File(dir, "Parcel_font").exists());

        Events failed = new Events();
        new DownloadManager().downloadFile(zipUrl.replace("Parcel", "Gone"), dir.getPath(), "Gone", failed);
        failed.await();
        assertFalse(failed.completed);
        assertEquals("response code 404", failed.error.getMessage());
        assertFalse(new File(dir, "Gone").exists());
    }

    @Test
    public void downloadToReportsPercentProgressAndAFolderItCannotMakeIsAFailure() throws Exception {
        Events download = new Events();
        new DownloadManager().downloadTo(zipUrl, new File(folder.getRoot(), "template/Parcel.zip").getPath(), download);
        download.await();
        assertTrue(download.completed);
        // For downloadTo, onStart and the last onProgress both report 100, so progress is counted
        // in percent, not bytes.
        assertEquals(100, download.max);
        assertEquals(100, download.progress);

        // A file stands where the folder should be.
        File notAFolder = folder.newFile("taken");
        Events failed = new Events();
        // A path under a regular file cannot get its parent folder, so the download must end in
        // onFailure with an IOException.
        new DownloadManager().downloadTo(zipUrl, new File(notAFolder, "Parcel.zip").getPath(), failed);
        failed.await();
        assertFalse(failed.completed);
        assertTrue(failed.error instanceof IOException);
    }

    @Test
    public void downloadFileStartsOverWhenTheServerSendsTheWholeFile() throws Exception {
        // The lists are built per request and sent whole, whatever range is asked.
        String listUrl = "https://templates.example/file/temp/label/template_en.json";
        Events list = new Events();
        new DownloadManager().get(listUrl, list);
        list.await();
        File dir = folder.newFolder("list");
        // A 100-byte partial file of unrelated bytes. Because the server sends the whole list, the
        // saved file must equal the list text exactly, with the old bytes dropped rather than kept
        // in front.
        Files.write(new File(dir, "template_en_font").toPath(), Arrays.copyOf(zip, 100));
        Events download = new Events();
        new DownloadManager().downloadFile(listUrl, dir.getPath(), "template_en", download);
        download.await();
        assertTrue(download.completed);
        assertEquals(list.text, new String(Files.readAllBytes(new File(dir, "template_en").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Records what the callbacks received and lets the test wait for the end of the call.
     */
    static class Events implements DownloadManager.ResponseCallback, DownloadManager.DownloadListener {
        /**
         * Counted down by onResponse, onFailure or onComplete. onStart, onProgress and onRejected
         * leave it alone, so a rejected download makes await time out and fail the test.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String text;
        Exception error;
        boolean completed;
        long max;
        int progress;

        void await() throws InterruptedException {
            // Fails the test after 20 seconds without an ending callback, so a callback that never
            // comes does not hang the run.
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }

        @Override
        public void onResponse(int code, String text) {
            this.text = text;
            done.countDown();
        }

        @Override
        public void onFailure(Exception e) {
            error = e;
            done.countDown();
        }

        @Override
        public void onComplete() {
            completed = true;
            done.countDown();
        }

        @Override
        public void onStart(long max) {
            this.max = max;
        }

        @Override
        public void onProgress(int currentLength) {
            progress = currentLength;
        }

        @Override
        public void onRejected(int max) {
        }
    }
}
