/*
 * Reports a firmware check's outcome: newer firmware found, no update, or an error.
 */
package firmware.update;

public interface FirmwareCallback {

    void onUpdateAvailable(String content, String url, String md5, String versionName, String version);

    void onNoUpdate(String currentVersion);

    void onError(Exception e, String currentVersion);

}
