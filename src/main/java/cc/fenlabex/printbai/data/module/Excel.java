/*
 * Holds the settings for reading a range from one spreadsheet: file path, sheet by index and by
 * name, a direction, a row, a start and end column, and the cell strings. Only plain getters and
 * setters exist, with no bounds checks between row, startCol and end.
 */
package cc.fenlabex.printbai.data.module;

import java.util.List;

/**
 * <pre>
 *     desc   : 表格数据实体
 * </pre>
 */

public class Excel {
    private String path;
    private String sheetName;
    /**
     * Defaults to 0; the value is only stored here.
     */
    private int direction = 0;
    private int row;
    private int startCol;
    /**
     * Written by setEnd(int endCol) and printed as endCol by toString, though the field itself is
     * named end.
     */
    private int end;
    /**
     * Null until set; the list reference is stored as given.
     */
    private List<String> cells;
    /**
     * Sheet index and sheetName are stored separately and nothing keeps them in agreement;
     * toString omits both sheet and direction.
     */
    private int sheet;

    public List<String> getCells() {
        return cells;
    }

    public int getDirection() {
        return direction;
    }

    public int getEnd() {
        return end;
    }

    public String getPath() {
        return path;
    }

    public int getRow() {
        return row;
    }

    public int getSheet() {
        return sheet;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartCol() {
        return startCol;
    }

    public void setCells(List<String> cells) {
        this.cells = cells;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setEnd(int endCol) {
        this.end = endCol;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setSheet(int sheet) {
        this.sheet = sheet;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    @Override
    public String toString() {
        return "Excel{" +
                "path='" + path + '\'' +
                ", sheetName='" + sheetName + '\'' +
                ", row=" + row +
                ", startCol=" + startCol +
                ", endCol=" + end +
                ", cells=" + cells +
                '}';
    }
}
