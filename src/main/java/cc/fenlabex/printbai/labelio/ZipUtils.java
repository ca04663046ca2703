/*
 * Extracts and creates zip archives with java.util.zip. Both extract methods stream each entry
 * into a file and skip entries whose canonical path falls outside the target folder, as judged by
 * isInsideDir. compressFiles writes the given files flat into a new archive. An I/O error is
 * printed and ends the work, returning what was collected so far, or false.
 */
package cc.fenlabex.printbai.labelio;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Entries ending in .tmp go to the template folder and all others to the preview folder. The
     * map is keyed by that folder path, so each key keeps only the last file written there.
     * Example: a.tmp, b.tmp and c.png give two keys, the template folder with b.tmp and the
     * preview folder with c.png.
     */
    public static HashMap<String, File> extractToCacheMap(Context context, String zipfile) {
        HashMap<String, File> map = new HashMap<>();
        try {
            File file;
            ZipInputStream zip = new ZipInputStream(new FileInputStream(zipfile));
            ZipEntry zipEntry;
            while ((zipEntry = zip.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                String cacheDir;
                if (fileName.endsWith(".tmp")) {
                    file = new File(AppPaths.SubDirs.getTemplateDir(context), fileName);
                    cacheDir = AppPaths.SubDirs.getTemplateDir(context);
                } else {
                    file = new File(AppPaths.SubDirs.getPreviewDir(context), fileName);
                    cacheDir = AppPaths.SubDirs.getPreviewDir(context);
                }
                if (!isInsideDir(cacheDir, file)) {
                    continue;
                }
                // Missing parent folders are created, so nested entry names such as a/b.png can be
                // written.
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                FileOutputStream os = new FileOutputStream(file);
                byte[] bytes = new byte[1024];
                int c;
                // zip.read returns -1 at the end of the current entry, not of the whole archive,
                // so this loop copies exactly one entry.
                while ((c = zip.read(bytes)) != -1) {
                    os.write(bytes, 0, c);
                    os.flush();
                }
                os.close();
                map.put(cacheDir, file);
            }
            zip.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Every entry is written under outDir with its relative path kept. The list holds the written
     * files in archive order.
     */
    public static List<File> extractToDir(String zipfile, String outDir) {
        List<File> listFiles = new ArrayList<>();
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(zipfile));
            ZipEntry zipEntry;
            while ((zipEntry = zip.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                File file = new File(outDir, fileName);
                if (!isInsideDir(outDir, file)) {
                    continue;
                }
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                FileOutputStream os = new FileOutputStream(file);
                byte[] bytes = new byte[1024];
                int c;
                while ((c = zip.read(bytes)) != -1) {
                    os.write(bytes, 0, c);
                    os.flush();
                }
                os.close();
                listFiles.add(file);
            }
            zip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return listFiles;
    }

    // 防止条目名含 "../" 时写到目标目录之外
    private static boolean isInsideDir(String dir, File file) throws IOException {
        if (dir == null) {
            return true;
        }
        // The trailing separator keeps a sibling such as preview2 from passing as inside preview.
        // Example: for dir /x/preview, the entry ../a.png resolves to /x/a.png, which lacks the
        // prefix /x/preview/ and is skipped. A null dir accepts any file.
        String dirPath = new File(dir).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * The archive is created at descDir joined with zipname, and each file becomes an entry named
     * by its bare file name, so folder structure is lost. Two files with the same name make
     * putNextEntry throw a duplicate-entry ZipException, which leads to a return of false.
     */
    public static boolean compressFiles(String descDir, String zipname, File... file) {
        try {
            FileInputStream fis;
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(descDir + File.separator + zipname));
            for (int i = 0; i < file.length; i++) {
                fis = new FileInputStream(file[i]);
                out.putNextEntry(new ZipEntry(file[i].getName()));
                int len;
                byte[] bufferBytes = new byte[4096];
                while ((len = fis.read(bufferBytes)) != -1) {
                    out.write(bufferBytes, 0, len);
                }
                out.closeEntry();
                fis.close();
            }
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
