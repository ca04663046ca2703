/*
 * DownloadManager runs HTTP downloads and simple GET and POST requests through OkHttp, keeping
 * each in-flight Call in a map keyed by the caller's URL so it can be cancelled later. Every
 * request's URL first passes through toServer, which can redirect it to another host. downloadFile
 * resumes into a temporary "_font" file using a Range header and renames it when done. downloadTo
 * writes a whole response to a path. The callbacks run on OkHttp threads and remove their entry
 * through the synchronized cancel when they finish or fail, which frees a slot under the limit of
 * three.
 */
package app.download.net;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 下载管理类
 */

public class DownloadManager {

    /**
     * In-flight calls keyed by the URL as the caller passed it, not the rewritten one. It is read
     * and changed only inside synchronized methods, apart from the getter, which hands out the
     * live map.
     */
    private HashMap<String, Call> tasks = new HashMap<>(3);

    /**
     * The server setting: the system property "download.server" (e.g. http://127.0.0.1:8080),
     * unset by default. When set, each request goes to its scheme, host and port, and the URL
     * keeps its own path and query.
     */
    private static String toServer(String url) {
        String server = System.getProperty("download.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        HttpUrl target = HttpUrl.get(server);
        return HttpUrl.get(url).newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().toString();
    }

    public HashMap<String, Call> getTasks() {
        return tasks;
    }

    /**
     * Cancels the call if it is not already cancelled, then drops its entry. An unknown url or an
     * empty map does nothing.
     */
    public synchronized void cancel(String url) {
        System.out.println("移除任务");
        Log.e("Internet", "移除任务 url - " + url);
        if (tasks.size() > 0) {
            Call call = tasks.get(url);
            if (call != null) {
                if (!call.isCanceled()) {
                    call.cancel();
                }
                tasks.remove(url);
            }
        }
    }

    /**
     * Starts or resumes an asynchronous download into dir/fileName, reporting through listener.
     */
    public synchronized void downloadFile(String url, final String dir, final String fileName, @Nonnull final DownloadListener listener) {
        try {
            Log.e("Internet", "url - " + url);
            // Another request for the same url already running is ignored silently, with no
            // listener callback.
            if (tasks.get(url) != null) {
                Log.e("Internet", "该任务正在下载中...");
                return;
            }
            // At three tracked calls the request is refused through onRejected(3). Calls from get
            // and post count toward this limit too.
            if (tasks.size() == 3) {
                Log.e("Internet", "下载任务达到最大值");
                listener.onRejected(3);
                return;
            }
            File folder = new File(dir);
            if (!folder.exists()) {
                folder.mkdir();
            }
            // The partial file keeps the "_font" suffix until the transfer completes, so a later
            // call can resume from its length.
            final File file = new File(dir + File.separator + fileName + "_font");
            if (!file.exists()) {
                file.createNewFile();
            }
            final RandomAccessFile raf = new RandomAccessFile(file.getAbsolutePath(), "rw");
            long position = raf.length();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(toServer(url));
            // Bytes already on disk set the resume point. Example: a 5000-byte partial file sends
            // "bytes=5000-".
            String range = "bytes=" + position + "-";
            requestBuilder.addHeader("RANGE", range);
            Request request = requestBuilder.build();
            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);
            // The entry is stored before enqueue, so the callback's cancel always finds it to
            // remove.
            tasks.put(url, call);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    cancel(url);
                    if (listener != null) {
                        listener.onFailure(e);
                    }
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) {
                    try {
                        // An error page is not the file: the partial file stays as it was.
                        if (!response.isSuccessful()) {
                            // Closing the file without writing leaves its bytes in place for a
                            // later resume.
                            response.close();
                            raf.close();
                            cancel(url);
                            listener.onFailure(new Exception(String.format("response code %d", response.code())));
                            return;
                        }
                        // A 200 answer ignored the range and carries the whole file, so it is written
                        // from the start instead of after the bytes on disk.
                        if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                            raf.setLength(0);
                        }
                        InputStream is = response.body().byteStream();
                        // Expected size is body length plus the bytes kept on disk. Example: a 206
                        // with 3000 body bytes after 5000 on disk gives 8000.
                        long total = response.body().contentLength() + raf.length();
                        // The fresh RandomAccessFile starts at offset 0, so it must seek to the
                        // end to append. This happens only when bytes remain on disk and the body
                        // reports a positive length.
                        if (raf.length() > 0 && total > raf.length()) {
                            raf.seek(raf.length());
                        }
                        byte[] buffer = new byte[1024];
                        long current = raf.length();
                        int length;
                        if (listener != null) {
                            // The max of 100 matches the percent scale that onProgress uses.
                            listener.onStart(100);
                        }
                        while ((length = is.read(buffer)) != -1) {
                            raf.write(buffer, 0, length);
                            current += length;
                            // Example: after one 1024-byte read from 5000, 6024/8000 gives 75.
                            int percent = (int) ((current / (float) total) * 100);
                            if (listener != null) {
                                listener.onProgress(percent);
                            }
                        }
                        is.close();
                        raf.close();

                        // The entry is removed before the rename, so the slot is free by the time
                        // onComplete fires.
                        cancel(url);
                        // Dropping the suffix marks the file as complete, and a new downloadFile
                        // for it would start a fresh partial file.
                        file.renameTo(new File(dir + File.separator + fileName));
                        if (listener != null) {
                            listener.onComplete();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        cancel(url);
                        listener.onFailure(e);
                    }
                }
            });
        } catch (IOException e) {
            cancel(url);
            listener.onFailure(e);
        }
    }

    /**
     * Downloads the whole body to path, replacing any existing file, with no resume.
     */
    public synchronized void downloadTo(final String url, final String path, final DownloadListener listener) {
        Log.e("Internet", "url - " + url);
        if (tasks.get(url) != null) {
            Log.e("Internet", "该任务正在下载中...");
            return;
        }
        if (tasks.size() == 3) {
            Log.e("Internet", "下载任务达到最大值");
            listener.onRejected(3);
            return;
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(toServer(url));
        Request request = requestBuilder.build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Longer connect and read timeouts than the client defaults in the other methods.
        builder.connectTimeout(120, TimeUnit.SECONDS);
        builder.readTimeout(120, TimeUnit.SECONDS);
        Call call = builder.build().newCall(request);
        tasks.put(url, call);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                cancel(url);
                listener.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error page is not the file: nothing is written.
                if (!response.isSuccessful()) {
                    response.close();
                    cancel(url);
                    listener.onFailure(new Exception(String.format("response code %d", response.code())));
                    return;
                }
                listener.onStart(100);
                InputStream is = null;
                byte[] buffer = new byte[4096];
                int len;
                long sum = 0;
                FileOutputStream fos = null;
                try {
                    File file = new File(path);
                    // mkdirs creates every missing parent directory of path.
                    File folder = new File(file.getParent());
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    // FileOutputStream without append truncates the file, so each run writes from
                    // byte 0.
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        sum += len;
                        // Example: 4096 of 8192 bytes reports 50.
                        listener.onProgress((int) ((sum / (float) total) * 100));
                    }
                    fos.flush();
                    listener.onComplete();
                } catch (Exception e) {
                    listener.onFailure(e);
                } finally {
                    // The entry is removed on success and on failure alike, before the streams are
                    // closed.
                    cancel(url);
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends a GET and delivers the body text to listener.
     */
    public synchronized void get(final String url, final ResponseCallback listener) {
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(toServer(url));
        requestBuilder.get();
        Request request = requestBuilder.build();
        Call call = client.newCall(request);
        // There is no duplicate or limit check here, so put replaces any entry already under this
        // url.
        tasks.put(url, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                cancel(url);
                listener.onFailure(e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Only 200 counts as success, and any other code, including other 2xx codes, goes
                // to onFailure.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String message = response.body().string();
                    listener.onResponse(response.code(), message);
                } else {
                    listener.onFailure(new Exception(String.format("response code %d", response.code())));
                }
                cancel(url);
            }
        });
    }

    /**
     * Cancels every tracked call and empties the map.
     */
    public synchronized void cancelAll() {
        if (tasks.size() > 0) {
            Iterator<Call> iterator = tasks.values().iterator();
            while (iterator.hasNext()) {
                Call call = iterator.next();
                call.cancel();
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map's values.
                iterator.remove();
                Log.e("Internet", "download size - " + tasks.size());
            }
        }
    }

    /**
     * Sends a POST with an empty text/plain body and delivers the response text to listener.
     */
    public synchronized void post(final String url, final ResponseCallback listener) {
        OkHttpClient client = new OkHttpClient();
        OkHttpClient.Builder builder = client.newBuilder();
        // OkHttp will not retry the request on its own after a connection failure.
        builder.retryOnConnectionFailure(false);
        client = builder.build();
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "");
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(toServer(url));
        requestBuilder.method("POST", body);
        Request request = requestBuilder.build();
        Call call = client.newCall(request);
        tasks.put(url, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                cancel(url);
                listener.onFailure(e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    Log.i("Internet", "message - " + result);
                    listener.onResponse(response.code(), result);
                } else {
                    listener.onFailure(new Exception(String.format("response code %d", response.code())));
                }
                cancel(url);
            }
        });
    }

    /**
     * Result of get or post: the status code is always 200 when onResponse is called.
     */
    public interface ResponseCallback {
        void onResponse(int code, String text);

        void onFailure(Exception e);
    }

    /**
     * onStart receives 100 and onProgress a percent of the expected size. onRejected receives the
     * task limit of 3.
     */
    public interface DownloadListener {
        void onStart(long max);

        void onProgress(int currentLength);

        void onComplete();

        void onFailure(Exception e);

        void onRejected(int max);
    }

}
