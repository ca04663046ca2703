/*
 * Builds the file paths the app reads from and writes to. The constants are joined from the
 * external storage root once, when the class is loaded, so they keep the root as it was at that
 * moment. The Context-based methods instead rebuild their paths under the app's private files
 * directory on each call, with getFilesDirPath as the common base.
 */
package cc.fenlabex.printbai.labelio;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppPaths {
    public static final String tencentDir = Environment.getExternalStorageDirectory().getPath() + File.separator +"tencent"+File.separator;
    public static final String wechatDownloadDir = tencentDir  + "MicroMsg" + File.separator + "Download";
    public static final String wechatMsgDownloadDir = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "Android" + File.separator + "data" + File.separator + "com.tencent.mm/MicroMsg/Download";

    public static final String downloadDir = Environment.getExternalStorageDirectory().getPath()
            + File.separator +"Download";
    public static final String qqRecvDir = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "Android" + File.separator + "data" + File.separator + "com.tencent.mobileqq/Tencent/QQfile_recv";
    public static final String baseDir = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "gprinter" + File.separator + "fenlabex";
    public static final String cropDir = baseDir + File.separator +"crop";//裁剪临时文件目录
    /**
     * Unlike the other constants, this holds only a separator and the folder name, with no storage
     * root in front of it.
     */
    public static final String fontDir = File.separator + "font";//字体目录
    public static final byte[] markerBytes = new byte[]{0x0a, 0x10, 0x06, 0x43,0x45, 0x4c, 0x4c, 0x0a};

    static {
        // 未使用的模板路径
        String templateDir = "/data/data/cc.fenlabex.printbai/" + File.separator + "tempalte/";
    }

    /**
     * Subfolders of the app's files directory. Each call rebuilds the string from getFilesDirPath,
     * so the result sits under context.getFilesDir().
     */
    public static class SubDirs{
        public static String getPreviewDir(Context context){
            return getFilesDirPath(context)+ File.separator + "preview";
        }
        public static String getTemplateDir(Context context){
            return getFilesDirPath(context)+ File.separator + "template";
        }
    }
    public static String getApkPath(Context context) {
        return getFilesDirPath(context) + File.separator +"APP"+ ".apk";
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
