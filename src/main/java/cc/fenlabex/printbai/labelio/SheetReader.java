package cc.fenlabex.printbai.labelio;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;

/**
 * excel文件读取抽象类、继承该类实现不同excel版本、格式的解析
 */
public abstract class SheetReader {

    /**
     * Buffers held per reader instance for subclasses to fill. SheetManager replaces the whole
     * reader for each new file, so they are not carried from one file to the next.
     */
    protected List<Integer> numbers = new ArrayList<>();
    protected List<String> cellTexts = new ArrayList<>();
    protected List<String> rowTexts = new ArrayList<>();
    protected List<String> sheetNames = new ArrayList<>();

    /**
     * 清空
     */
    public abstract void close();

    /**
     * 读取选中的列
     * @param sheetIndex 指定 sheet 多页表格
     */
    public abstract List<Integer> readNumbers(int sheetIndex);

    /**
     * 读取一行
     * @param sheetIndex 第几页，索引从0开始
     * @param selectedRowIndex 选中的行
     */
    public abstract List<String> readRow(int sheetIndex, int selectedRowIndex);

    /**
     * 读取选中的列
     * @param direction 为1时读取选中行里选中列右侧的单元格，否则读取选中列里选中行下方的单元格
     * @param sheetIndex 第几页，索引从0开始
     * @param selectedRowIndex 选中的行
     * @param selectColumn 选择第几列
     */
    public abstract List<String> readRange(int direction, int sheetIndex, int selectedRowIndex, int selectColumn);

    /**
     * 加载文件
     */
    public abstract void load(File file);

    /**
     * 读取所有工作表的名称
     */
    public abstract List<String> readSheetNames();

    /**
     * 判断单元格是否未隐藏且有内容
     */
    protected boolean hasContent(Cell cell) {
        // A hidden cell counts as empty even when it holds text. A null cell throws
        // NullPointerException here.
        return !cell.isHidden() && cell.getContents() != null && !cell.getContents().isEmpty();
    }

}
