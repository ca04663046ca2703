/*
 * Static helpers the screens share for building byte arrays, checking text, handling dates,
 * converting bitmaps and files to and from base64, copying files and making the APK install
 * intent. Every file write goes through write, which creates the target's parent folder and then
 * streams the bytes with copy in 8 KB chunks. The file helpers report failure as false or null
 * instead of throwing, and all of them run on the calling thread.
 */
package app.util.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cc.fenlabex.printbai.labelio.AppPaths;

/** Files, bytes, dates and text checks shared by the screens. */
public final class FileUtils {
    private FileUtils() {
    }

    /** The four bytes of value, lowest byte first, as the printer's firmware header takes it. */
    public static byte[] intToBytes(int value) {
        // Little-endian: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}. Each cast keeps only the low 8
        // bits, so negative values encode as their two's-complement bytes.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] concatBytes(byte[] first, byte[] second) {
        // Either array may be empty, but a null array throws NullPointerException.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static byte[] concatThreeBytes(byte[] first, byte[] second, byte[] third) {
        // Builds a temporary array for the first two parts. The order of the result is first, then
        // second, then third.
        return concatBytes(concatBytes(first, second), third);
    }

    /** Whole numbers, with an optional leading '-'. */
    public static boolean isNumeric(String text) {
        // matches must cover the whole text, so "", "-" and "+5" all give false.
        return text != null && text.matches("-?[0-9]+");
    }

    public static boolean isUppercaseLetters(String text) {
        return text != null && text.matches("[A-Z]+");
    }

    public static boolean isLowercaseLetters(String text) {
        return text != null && text.matches("[a-z]+");
    }

    public static String formatDate(Date date, String pattern) {
        // A new formatter is made on each call, so no formatter is shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** The date, or null when the text does not fit the pattern. Unpadded numbers are accepted. */
    public static Date parseDate(String text, String pattern) {
        try {
            // The default formatter is lenient, so out-of-range fields roll over instead of
            // failing. Text left over after the pattern is ignored.
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getCurrentTime(String pattern) {
        return formatDate(new Date(), pattern);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and then the height is
        // 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The template folder, created when missing. */
    public static String getTemplateFile(Context context) {
        File dir = new File(AppPaths.SubDirs.getTemplateDir(context));
        // mkdirs also returns false when the folder already exists, so its result is not used as a
        // failure signal.
        dir.mkdirs();
        return dir.getPath();
    }

    public static boolean copyFile(File source, File target) {
        // A missing source throws FileNotFoundException, which is an IOException, so the method
        // returns false.
        try (InputStream in = new FileInputStream(source)) {
            return write(in, target);
        } catch (IOException e) {
            return false;
        }
    }

    /** The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte as two hex digits, negative bytes included. The 16 digest
                // bytes give 32 characters.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected in practice. It
            // is rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** The bitmap as base64 PNG. */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The bitmap, or null when the text is no base64 image. */
    public static Bitmap base64ToBitmap(String data) {
        try {
            // DEFAULT decoding accepts line breaks. Bad base64 throws IllegalArgumentException,
            // and null data throws NullPointerException. decodeByteArray returns null for bytes
            // that are not an image.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /** The file's bytes as base64, or null when it cannot be read. */
    public static String fileToBase64(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The whole file is held in memory before it is encoded.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }

    /** Decodes base64 data into the file, creating its folder. */
    public static boolean saveToFile(String data, File file) {
        try {
            // Any failure in write also comes back as false.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return write(new ByteArrayInputStream(bytes), file);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** An intent that opens the installer for the APK file. */
    public static Intent createInstallIntent(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    private static boolean write(InputStream in, File target) {
        // The parent is null when the target has no folder part.
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // FileOutputStream truncates an existing target. The input stream is left open here, so
        // callers must close it themselves.
        try (OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read may return fewer bytes than the buffer holds, so only count bytes are written. It
        // returns -1 at the end of the stream.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
