/*
 * Stand-in for the vendor's web servers: the app list, the firmware info, the font list, the
 * online template lists and every file they name. A plain JDK HTTP server that builds each answer
 * from the files of one folder:
 *
 *   app/<appName>_<versionCode>_<versionName>.apk   POST /api/app/list         (AppEntity)
 *   firmware/<model>_<versionName>.bin              POST /api/queryFirmwareInfo (FirmwareEntity, with MD5)
 *   font/<fontName>.zip                             POST /api/font/list        (Font)
 *   file/temp/label/<list>/<group>/<title>.zip      GET  /file/temp/label/<list>.json (OnlineTemplate list)
 *
 * A <name>.png beside an entry is its picture, a <name>.txt its text (description, notes, remark).
 * Any other path is the file of that path under the folder, with HTTP Range; a missing one is 404.
 * Start: java stubs/vendor/VendorServer.java <folder> [port]
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executors;

public class VendorServer {

    private final File root;
    private HttpServer server;

    public VendorServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        VendorServer server = new VendorServer(new File(args[0]));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Vendor server stand-in on http://127.0.0.1:" + server.getPort() + " serving " + args[0]);
    }

    /**
     * Listens on 127.0.0.1; port 0 takes a free port.
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            // Links point back at this server, as the client reached it.
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            String json = null;
            if (path.equals("/api/app/list")) {
                json = appList(base);
            } else if (path.equals("/api/queryFirmwareInfo")) {
                json = firmwareList(base);
            } else if (path.equals("/api/font/list")) {
                json = fontList(base);
            } else if (path.matches("/file/temp/label/template(_[a-z]+)?\\.json")) {
                json = templateList(base, new File(root, path.substring(0, path.length() - ".json".length())));
            }
            if (json != null) {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
            } else {
                sendFile(exchange, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private String appList(String base) throws IOException, URISyntaxException {
        StringBuilder data = new StringBuilder();
        for (File apk : files(new File(root, "app"), ".apk")) {
            String[] parts = stem(apk).split("_", 3);
            if (parts.length == 3) {
                entry(data, "appName", parts[0], "appVersionCode", parts[1], "appVersionName", parts[2],
                        "appSize", String.valueOf(apk.length()), "appUrl", url(base, apk),
                        "appLogo", picture(base, apk), "appDesc", text(apk));
            }
        }
        return "{\"code\":200,\"data\":[" + data + "]}";
    }

    private String firmwareList(String base) throws IOException, URISyntaxException {
        StringBuilder data = new StringBuilder();
        for (File bin : files(new File(root, "firmware"), ".bin")) {
            String[] parts = stem(bin).split("_", 2);
            if (parts.length == 2) {
                entry(data, "firmwareName", parts[0], "firmwareVersionName", parts[1],
                        "totalFirmwareUrl", url(base, bin), "firmwareMd5", md5(bin), "firmwareContent", text(bin));
            }
        }
        return "{\"code\":200,\"data\":[" + data + "]}";
    }

    private String fontList(String base) throws IOException, URISyntaxException {
        StringBuilder data = new StringBuilder();
        for (File zip : files(new File(root, "font"), ".zip")) {
            entry(data, "fontName", stem(zip), "totalFontUrl", url(base, zip),
                    "totalFontImg", picture(base, zip), "fontRemark", text(zip));
        }
        return "{\"code\":200,\"data\":[" + data + "]}";
    }

    /**
     * One OnlineTemplate for each group folder of the list folder, with a template for each zip.
     */
    private String templateList(String base, File list) throws IOException, URISyntaxException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder groups = new StringBuilder();
        for (File group : files(list, "")) {
            if (!group.isDirectory()) {
                continue;
            }
            StringBuilder templates = new StringBuilder();
            for (File zip : files(group, ".zip")) {
                entry(templates, "title", stem(zip), "zipUrl", url(base, zip), "imgUrl", picture(base, zip),
                        "content", text(zip), "fileSize", String.valueOf(zip.length()),
                        "createTime", format.format(new Date(zip.lastModified())));
            }
            entry(groups, "name", group.getName(), "subName", text(group), "imgUrl", picture(base, group));
            groups.insert(groups.length() - 1, ",\"templates\":[" + templates + "]");
        }
        return "[" + groups + "]";
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
            send(exchange, 404, ("no file " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-", 2);
            start = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1]));
            }
            if (start >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.sendResponseHeaders(range == null ? 200 : 206, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            int read;
            while (count > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, count))) != -1) {
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * The folder's files ending in the extension, sorted by name; none when the folder is missing.
     */
    private static File[] files(File dir, String extension) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(extension));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String stem(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 && file.isFile() ? name.substring(0, dot) : name;
    }

    private static File beside(File file, String extension) {
        File other = new File(file.getParentFile(), stem(file) + extension);
        return other.isFile() ? other : null;
    }

    private String picture(String base, File file) throws URISyntaxException {
        File png = beside(file, ".png");
        return png == null ? null : url(base, png);
    }

    private static String text(File file) throws IOException {
        File txt = beside(file, ".txt");
        return txt == null ? null : new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8).trim();
    }

    private String url(String base, File file) throws URISyntaxException {
        String path = root.toURI().relativize(file.toURI()).getPath();
        return base + new URI(null, null, "/" + path, null).toASCIIString();
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Appends one JSON object of string fields (name, value, ...) to the array text; null values
     * are left out.
     */
    private static void entry(StringBuilder array, String... fields) {
        if (array.length() > 0) {
            array.append(',');
        }
        array.append('{');
        String separator = "";
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                array.append(separator).append(quote(fields[i])).append(':').append(quote(fields[i + 1]));
                separator = ",";
            }
        }
        array.append('}');
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
