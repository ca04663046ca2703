/*
 * Checks a device's firmware version against a server list and streams a new firmware image to the
 * device over a DeviceChannel. checkFirmware queries the device through readResponse, keeps the
 * reply in the static currentVersion, posts to the given URL and, in the response callback, picks
 * the matching entry with findBean before reporting through FirmwareCallback. sendFirmware frames
 * the image, cuts it with splitChunks and writes the pieces, reporting through ProgressCallback.
 * readFile and crc32 are standalone helpers.
 */
package firmware.update;

import android.os.SystemClock;
import android.util.Log;

import cc.fenlabex.library.firmware.entity.FirmwareEntity;
import cc.fenlabex.library.firmware.entity.FirmwareEntity.DataBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import printsdk.core.common.channel.DeviceChannel;
import app.download.net.DownloadManager;
import app.util.common.FileUtils;
import app.util.common.ThreadPoolManager;
import app.util.common.VersionUtils;

public class FirmwareUpdater {

    private static final String TAG = "\u3007Ooo";

    /**
     * Set by checkFirmware and read later inside its download callback, so it holds the version
     * from the most recent check.
     */
    private static String currentVersion;

    /**
     * 解析版本信息
     *
     * @param retry 剩余重试次数
     */
    private static String readResponse(DeviceChannel channel, int retry) throws IOException {
        // Each attempt writes the 3-byte query and reads up to 10 bytes into a fresh buffer.
        String version = "";
        byte[] cmd = new byte[3];
        cmd[0] = 0x7e;
        cmd[1] = 0x21;
        cmd[2] = 0x56;
        channel.write(cmd);
        byte[] buffer = new byte[10];
        int len = channel.read(buffer);
        Log.e(TAG, "len - " + len);
        // A reply counts only when its first byte equals 0x56, and that byte stays in the returned
        // string. A retry of 5 allows up to 6 attempts, and if none matches the result is the
        // empty string.
        if (buffer[0] == 0x56) {
            version = new String(buffer, 0, len);
            Log.e("SettingActivity", "接收成功 len - " + len);
            Log.e("SettingActivity", version);

            return version;
        } else if (retry > 0) {
            return readResponse(channel, retry - 1);
        }

        return version;
    }

    /**
     * check firmware
     *
     * @param channel  ：连接管道
     * @param url      ：检查固件地址
     * @param callback ：检查回调
     */
    public static void checkFirmware(DeviceChannel channel, String url, final FirmwareCallback callback) {
        // Cleared first so a failed read keeps no version from an earlier call; an IOException
        // from the channel is reported with an empty version.
        currentVersion = "";
        try {
            currentVersion = FirmwareUpdater.readResponse(channel, 5);
            // An empty result means no attempt got a matching reply, so no request is made.
            if (currentVersion == null || currentVersion.isEmpty()) {
                if (callback != null) {
                    callback.onError(new IllegalArgumentException("version is null"), "");
                    return;
                }
                return;
            }
            final DownloadManager downloadManager = new DownloadManager();
            downloadManager.post(url, new DownloadManager.ResponseCallback() {
                @Override
                public void onResponse(int code, String data) {
                    try {
                        Gson gson = new Gson();
                        FirmwareEntity firmwareEntity = gson.fromJson(data, new TypeToken<FirmwareEntity>() {
                        }.getType());
                        DataBean dataBean = null;
                        /* The first number of the current version identifies the device:
                         * 1 : B100
                         * 2 : B10
                         * */
                        int deviceType = Integer.parseInt(VersionUtils.splitVersion(currentVersion)[0]);
                        if (deviceType == 2) {
                            dataBean = findBean("B10", firmwareEntity.getData());
                        } else if (deviceType == 1) {
                            dataBean = findBean("B100", firmwareEntity.getData());
                        }
                        if (dataBean != null) {
                            // An update is offered only when the device version is older than the
                            // server entry's version name.
                            boolean isNeedUpdate = VersionUtils.isOlderVersion(currentVersion, dataBean.getFirmwareVersionName());
                            if (isNeedUpdate) {
                                if (callback != null) {
                                    callback.onUpdateAvailable(dataBean.getFirmwareContent(), dataBean.getTotalFirmwareUrl(), dataBean.getFirmwareMd5(), dataBean.getFirmwareVersionName(), currentVersion);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onNoUpdate(currentVersion);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onNoUpdate(currentVersion);
                            }
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onError(e, currentVersion);
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    if (callback != null) {
                        callback.onError(e, currentVersion);
                    }
                }
            });
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(e, "");
            }
        }
    }


    /**
     * send firmware file
     *
     * @param firmware 更新固件
     * @param channel  传输通道
     * @param callback 传输回调接口
     */
    public static void sendFirmware(final byte[] firmware, final DeviceChannel channel, final ProgressCallback callback) {
        // The whole transfer runs as a task handed to ThreadPoolManager, and the callback methods
        // are called from inside that task.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // Takes the 64 bytes that end 8 bytes before the image's end; a 1000-byte
                    // image gives bytes 928 to 991. An image under 72 bytes makes the start index
                    // negative, so copyOfRange throws an exception that the IOException handler
                    // does not catch.
                    byte[] packet = Arrays.copyOfRange(firmware, firmware.length - 72, firmware.length - 8);
                    byte[] headStart = FileUtils.intToBytes(firmware.length);
                    byte[] header = new byte[13];
                    header[0] = 0x0a;
                    header[1] = 31;
                    header[2] = 27;
                    header[3] = 31;
                    header[4] = 31;
                    header[5] = 27;
                    header[6] = 31;
                    header[7] = 31;
                    header[8] = 27;
                    header[9] = 31;
                    header[10] = 0x02;
                    header[11] = 0x03;
                    header[12] = 0x04;

                    // The packet is the 13-byte header, the image length from intToBytes, the 64
                    // bytes taken above, then the whole image.
                    packet = FileUtils.concatThreeBytes(FileUtils.concatBytes(header, headStart), packet, firmware);
                    List<byte[]> result = splitChunks(packet, 2048);
                    for (int i = 0; i < result.size(); i++) {
                        channel.write(result.get(i));
                        SystemClock.sleep(200);
                        // Progress uses i rather than i + 1, so 4 chunks report 0, 25, 50 and 75,
                        // and onFinished follows.
                        int progress = (int) (((float) i) / result.size() * 100);
                        callback.onProgress(progress);
                    }
                    callback.onFinished();

                } catch (IOException e) {
                    // The channel is closed before onFailed. Unlike checkFirmware, this code has
                    // no null check, so callback must not be null.
                    channel.close();
                    e.printStackTrace();
                    callback.onFailed();
                }
            }
        });
    }


    /**
     * Collects the file 1024 bytes at a time into boxed Bytes, then unboxes them. On an
     * IOException, including a missing file, it returns whatever was read before the failure,
     * possibly an empty array.
     */
    public static byte[] readFile(File file) {
        List<Byte> source = new ArrayList<>();
        try {
            FileInputStream inputStream = new FileInputStream(file);
            int n;
            byte[] buf = new byte[1024];
            while ((n = inputStream.read(buf)) != -1) {
                for (int i = 0; i < n; i++) {
                    source.add(buf[i]);
                }
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return toByteArray(source.toArray(new Byte[source.size()]));
    }

    private static byte[] toByteArray(Byte[] source) {
        byte[] bytes = new byte[source.length];
        for (int i = 0; i < source.length; i++) {
            bytes[i] = source[i];
        }
        return bytes;
    }


    /**
     * Returns full chunks of sizeInByte followed by one shorter remainder chunk: 5000 bytes at
     * 2048 give 2048, 2048 and 904. An exact multiple gives no remainder, and an empty array gives
     * an empty list.
     */
    private static List<byte[]> splitChunks(byte[] array, int sizeInByte) {
        List<byte[]> list = new ArrayList<>();
        int count = 0;
        int total = array.length / sizeInByte;
        for (int i = 0; i < total; i++) {
            byte[] tmp = new byte[sizeInByte];
            for (int j = 0; j < sizeInByte; j++) {
                tmp[j] = array[i * sizeInByte + j];
            }
            count += tmp.length;
            list.add(tmp);
        }
        if (count < array.length) {
            byte[] tmp = new byte[array.length - count];
            for (int j = 0; j < array.length - count; j++) {
                tmp[j] = array[count + j];
            }
            list.add(tmp);
        }
        return list;
    }


    /**
     * Returns the first entry whose firmware name equals name exactly, or null when none matches.
     */
    private static DataBean findBean(String name, List<DataBean> list) {
        for (DataBean entity : list) {
            if (entity.getFirmwareName().equals(name)) {
                return entity;
            }
        }
        return null;
    }

    private static long[] crcTable = {
            0x00000000L, 0x1db71064L, 0x3b6e20c8L, 0x26d930acL, 0x76dc4190L, 0x6b6b51f4L, 0x4db26158L, 0x5005713cL,
            0xedb88320L, 0xf00f9344L, 0xd6d6a3e8L, 0xcb61b38cL, 0x9b64c2b0L, 0x86d3d2d4L, 0xa00ae278L, 0xbdbdf21cL};

    /**
     * Starts from all ones and folds in each of the first len bytes as its low 4 bits, then its
     * high 4 bits. Each step shifts crc right by 4 and XORs in one of the 16 table entries. The
     * result is the inverted value masked to 32 bits, and len must not exceed data.length.
     */
    public static long crc32(byte[] data, int len) {
        long crc = 0xffffffffL;
        for (int i = 0; i < len; i++) {
            crc = crcTable[(int) ((crc ^ data[i]) & 0xf)] ^ (crc >> 4);
            crc = crcTable[(int) ((crc ^ (data[i] >> 4)) & 0xf)] ^ (crc >> 4);
        }
        return ~crc & 0xffffffffL;
    }


}
