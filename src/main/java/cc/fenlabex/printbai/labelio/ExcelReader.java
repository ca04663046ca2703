/*
 * Reads .xlsx workbooks without a spreadsheet library. The file is opened as a zip, and XML pull
 * parsing of workbook.xml, sharedStrings.xml and one sheet file yields the sheet names and a flat
 * list of cells holding row, column and text. load must come first. Each read method then parses
 * the requested sheet only when it differs from currentSheet, so repeated reads of one sheet reuse
 * the parsed cells. Results go into lists kept by SheetReader that are cleared on every call, so
 * the next call of the same method refills a returned list.
 */
package cc.fenlabex.printbai.labelio;

import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExcelReader extends SheetReader {
    private ZipFile zipFile;
    /**
     * Holds the entry looked up most recently; every parsing method shares it and each one
     * overwrites it.
     */
    private ZipEntry entry;

    /**
     * A string's position in this list is the shared-string id that s-typed cells store.
     */
    private List<String> sharedStrings = new ArrayList<>();
    /**
     * Holds the cells of currentSheet that had a v element, in document order.
     */
    private List<Cell> cells = new ArrayList<>();

    /**
     * -1 means no sheet is loaded, which forces the next read to parse.
     */
    private int currentSheet = -1;
    /**
     * rowCount counts row elements. After a load, columnCount holds the average number of c
     * elements per row.
     */
    private int rowCount;
    private int columnCount;

    /**
     * Rebuilds the shared-string table. Each si item, in order, takes the next index, which is
     * the id that s-typed cells store; its text is that of all its t elements (rich-text runs),
     * less those of its phonetic readings (rPh). This runs again on every sheet load. A workbook
     * without strings has no such file.
     */
    private void loadSharedStrings() throws IOException, XmlPullParserException {
        sharedStrings.clear();
        entry = zipFile.getEntry("xl/sharedStrings.xml");
        if (entry == null) return;
        InputStream inputStream = zipFile.getInputStream(entry);
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(inputStream, "utf-8");
        int eventType = pullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (pullParser.getName().equals("si")) {
                        // An empty placeholder is added first so that each following t can append
                        // to it.
                        sharedStrings.add("");
                    } else if (pullParser.getName().equals("rPh")) {
                        // The reading is skipped up to its end tag.
                        while (pullParser.next() != XmlPullParser.END_TAG || !pullParser.getName().equals("rPh")) ;
                    } else if (pullParser.getName().equals("t")) {
                        // Text is appended to the newest si entry, which joins the runs of one
                        // string.
                        int last = sharedStrings.size() - 1;
                        sharedStrings.set(last, sharedStrings.get(last) + pullParser.nextText());
                    }
                    break;
            }
            eventType = pullParser.next();
        }
        inputStream.close();
    }

    /**
     * Parses xl/worksheets/sheet(index+1).xml, so index 0 reads sheet1.xml. Any exception is
     * printed and swallowed, leaving no cells and the sheet not loaded.
     */
    private void loadSheet(int index) {
        currentSheet = index;
        cells.clear();
        String sheetEntryName = "xl/worksheets/sheet" + (index + 1) + ".xml";
        rowCount = 0;
        columnCount = 0;
        try {
            // Shared strings are read again with each sheet, so the ids below resolve against this
            // workbook.
            loadSharedStrings();
            entry = zipFile.getEntry(sheetEntryName);
            InputStream inputStream = zipFile.getInputStream(entry);
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(inputStream, "utf-8");
            int eventType = pullParser.getEventType();
            // cellType keeps its value from the last c element and decides how the next v is read.
            String cellType = "";
            String cellValue = "";
            // rowIndex counts row elements from 0 in order and ignores their r attribute. If the
            // XML skips spreadsheet row 2, row 3 gets index 1.
            int rowIndex = 0;
            int columnIndex = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (pullParser.getName().equals("row")) {
                            rowCount++;
                            // Starts at -1 so that a first cell without r lands in column 0.
                            columnIndex = -1;
                        } else if (pullParser.getName().equals("c")) {
                            // Counts every c element, including those without a v, for the average
                            // worked out after parsing.
                            columnCount++;
                            cellType = pullParser.getAttributeValue(null, "t");
                            // A missing t attribute is recorded as "1". Only "s" changes how v is
                            // read; every other type keeps v as it is.
                            if (cellType == null || cellType.isEmpty()) cellType = "1";
                            // Column is taken from the letters of the cell's r reference ("C5" is
                            // column 2), so empty cells left out of the XML shift no later cell. A
                            // cell without r takes the next position in the row.
                            String ref = pullParser.getAttributeValue(null, "r");
                            if (ref != null) {
                                columnIndex = -1;
                                for (int i = 0; i < ref.length() && ref.charAt(i) >= 'A'; i++) {
                                    // The letters are read as base 26 with A=0, shifted for each
                                    // extra letter. "AB7" gives A → 0, then B → (0+1)*26+1 = 27.
                                    // The loop stops at the first character below 'A', which is
                                    // where the row digits begin.
                                    columnIndex = (columnIndex + 1) * 26 + ref.charAt(i) - 'A';
                                }
                            } else {
                                columnIndex++;
                            }
                        } else if (pullParser.getName().equals("v")) {
                            if (cellType.equals("s")) {
                                // For s cells, v holds an index into sharedStrings, not the text
                                // itself.
                                int id = Integer.parseInt(pullParser.nextText());
                                cellValue = sharedStrings.get(id);
                            } else {
                                cellValue = pullParser.nextText();
                            }
                            // A c element with no v child adds no cell but still moves columnIndex.
                            Cell cell = new Cell();
                            // The cell takes the position in effect at its v, which is the row and
                            // column of the enclosing c.
                            cell.setRow(rowIndex);
                            cell.setColumn(columnIndex);
                            cell.setValue(cellValue);
                            cell.setType(cellType);
                            cells.add(cell);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (pullParser.getName().equals("row")) {
                            // The row index moves on only at the end of a row, so all cells inside
                            // one row share an index.
                            rowIndex++;
                        }
                        break;
                }
                eventType = pullParser.next();
            }
            inputStream.close();
            // Integer division happens before rounding: 7 c elements over 2 rows gives 3. A sheet
            // with no row elements divides by zero here, and the catch then leaves the sheet
            // unloaded.
            columnCount = Math.round(columnCount / rowCount);
        } catch (Exception e) {
            e.printStackTrace();
            // Partial results are discarded and currentSheet is reset, so the next read tries
            // again.
            cells.clear();
            currentSheet = -1;
        }
    }

    /**
     * A missing file or an IOException leaves zipFile unassigned by this call; an open failure is
     * only printed.
     */
    private void openFile(File file) {
        if (!file.exists()) return;
        try {
            zipFile = new ZipFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Integer> readNumbers(int index) {
        // Collects the rows of cells in column 1, the second column (B), in cell order.
        numbers.clear();
        if (currentSheet != index) {
            loadSheet(index);
        }

        for (Cell cell : cells) {
            if (1 == cell.getColumn()) {
                // An empty column-1 cell adds its row once per non-empty cell in that row, so a
                // row can appear several times. value is never null because cellValue starts as "".
                if (cell.value.isEmpty()) {
                    // For example, if row 3 has an empty v in B and text in A and C, 3 is added
                    // twice.
                    for (Cell item : cells) {
                        if (item.row == cell.row) {
                            if (!item.value.isEmpty()) {
                                numbers.add(cell.row);
                            }
                        }
                    }
                } else {
                    numbers.add(cell.row);
                }
            }
        }
        return numbers;
    }

    @Override
    public List<String> readRow(int index, int row) {
        // Values come in document order, and only for cells that have a v. When cells are skipped,
        // list positions need not match column numbers.
        rowTexts.clear();
        if (currentSheet != index) {
            loadSheet(index);
        }

        for (Cell cell : cells) {
            if (row == cell.getRow()) {
                rowTexts.add(cell.getValue());
            }
        }
        return rowTexts;
    }

    @Override
    public List<String> readRange(int type, int index, int row, int column) {
        // type 1 collects the cells in the given row to the right of column; any other type
        // collects the cells in the given column below row. Both bounds are strict: readRange(1,
        // 0, 2, 0) returns row 2 from column 1 onward and leaves out column 0.
        cellTexts.clear();
        if (currentSheet != index) {
            loadSheet(index);
        }
        String text;
        for (Cell cell : cells) {
            boolean condition;
            boolean check = false;
            if (type == 1) {
                condition = cell.row == row;
                // The assignment inside the if makes check equal to condition; the branch below
                // works the same way.
                if (condition = condition && cell.column > column) {
                    check = true;
                }
            } else {
                condition = cell.column == column;
                if (condition = condition && cell.row > row) {
                    check = true;
                }

            }

            if (check) {
                text = cell.getValue();
                cellTexts.add(text);
            }
        }
        return cellTexts;
    }

    @Override
    public void close() {
        // Closing the ZipFile also closes every stream it has handed out.
        try {
            if (entry != null) {
                zipFile.close();
            }
            if (zipFile != null) {
                zipFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void load(File file) {
        // Closes any previous workbook before opening the new one. No sheet of it stays cached.
        close();
        currentSheet = -1;
        openFile(file);
    }

    @Override
    public List<String> readSheetNames() {
        // Sheet names are taken in workbook.xml order from the first attribute of each sheet
        // element, whatever that attribute is called. Errors are only printed, and the list keeps
        // whatever was parsed up to that point.
        try {
            // Without an open zip the list is not cleared, so it still holds the names from the
            // previous call.
            if (zipFile != null) {
                sheetNames.clear();
                entry = zipFile.getEntry("xl/workbook.xml");
                InputStream inputStream = zipFile.getInputStream(entry);
                XmlPullParser pullParser = Xml.newPullParser();
                pullParser.setInput(inputStream, "utf-8");
                int eventType = pullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (pullParser.getName().equals("sheet")) {
                                String text = pullParser.getAttributeValue(0);
                                sheetNames.add(text);
                            }
                            break;
                    }
                    eventType = pullParser.next();
                }
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sheetNames;
    }

    /**
     * One parsed cell, with a zero-based row and column and its text, which is never null.
     */
    private class Cell {
        private int row;
        private int column;
        private String value;

        public int getColumn() {
            return column;
        }

        public void setColumn(int column) {
            this.column = column;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setType(String d) {

        }

        public int getRow() {
            return row;
        }

        public String getValue() {
            return value;
        }

        public void setRow(int row) {
            this.row = row;
        }
    }
}
