package vendor;

import org.junit.rules.TemporaryFolder;

/**
 * A temporary folder that the vendor server stand-in serves while the rule lasts, with the app's
 * server setting (the system property "download.server") pointed at it.
 */
public class ServerFolder extends TemporaryFolder {

    private VendorServer server;

    @Override
    protected void before() throws Throwable {
        super.before();
        server = new VendorServer(getRoot());
        server.start(0);
        System.setProperty("download.server", "http://127.0.0.1:" + server.getPort());
    }

    @Override
    protected void after() {
        System.clearProperty("download.server");
        server.stop();
        super.after();
    }
}
