/*
 * Keeps one shared spreadsheet reader for the app. getInstance creates the single manager under a
 * lock, and loadFile closes any previous reader and then picks a parser by file extension. A null
 * or missing file returns early and keeps the old reader. Any other extension leaves getReader
 * returning null.
 */
package cc.fenlabex.printbai.labelio;

import java.io.File;

public class SheetManager {

    private static SheetManager instance = null;
    private static final Object lock = new Object();
    private SheetReader reader;

    private SheetManager() {
    }

    public static SheetManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new SheetManager();
            }
        }
        return instance;
    }

    public SheetReader getReader() {
        return reader;
    }

    public void loadFile(File file) {
        if (file == null)
            return;
        if (!file.exists()) {
            return;
        }
        // 重新加载文件，先清空、重新创建
        if (null != reader) {
            reader.close();
            reader = null;
        }
        // 新加载的文件格式检测，根据格式选择不同的解析器
        if (file.getName().endsWith(".xls")) {
            reader = new XlsReader();
        } else if (file.getName().endsWith(".xlsx")) {
            reader = new ExcelReader();
        } else {
            return;
        }
        reader.load(file);
    }

}
