/*
 * Receives transfer progress as a 0 to 99 percentage, then completion or failure.
 */
package firmware.update;

public interface ProgressCallback {
    void onProgress(int progress);

    void onFinished();

    void onFailed();

}
