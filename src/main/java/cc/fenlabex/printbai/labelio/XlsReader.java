/*
 * Reads .xls workbooks through the jxl library for the SheetReader contract. load closes any open
 * workbook and opens the new file. The read methods then select a sheet by index and fill the
 * inherited lists numbers, rowTexts, cellTexts and sheetNames. Each list is cleared and reused on
 * every call, so a list returned earlier changes on the next call of the same method. With no
 * workbook open, each read returns its list empty.
 */
package cc.fenlabex.printbai.labelio;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

public class XlsReader extends SheetReader {
    private Workbook workbook;

    /**
     * On failure the error is only logged and workbook stays null.
     */
    private void openFile(File file){
        try {
            workbook = Workbook.getWorkbook(new FileInputStream(file));
        }catch (Exception e){
            Log.e("yy","e"+e);
        }
    }

    @Override
    public List<Integer> readNumbers(int index) {
        numbers.clear();
        if(workbook != null){
            Sheet sheet = workbook.getSheet(index);
            for (Cell cell : sheet.getColumn(0)){
                if(hasContent(cell)){
                    numbers.add(cell.getRow());
                }
            }
        }
        return numbers;
    }

    @Override
    public List<String> readRow(int index, int row) {
        // The texts of the non-empty cells of one row are returned in rowTexts.
        rowTexts.clear();
        if(workbook != null) {
            Sheet sheet = workbook.getSheet(index);
            for (Cell cell : sheet.getRow(row)){
                if(hasContent(cell)){
                    rowTexts.add(cell.getContents());
                }
            }
        }
        return rowTexts;
    }

    @Override
    public List<String> readRange(int by,int index,int rowIndex, int colIndex) {
        cellTexts.clear();
        if(workbook != null) {
            Sheet sheet = workbook.getSheet(index);
            if(by == 1){
                for (Cell cell : sheet.getRow(rowIndex)){
                    if(hasContent(cell) && cell.getColumn() > colIndex){
                        cellTexts.add(cell.getContents());
                    }
                }
            }else {
                for (Cell cell : sheet.getColumn(colIndex)){
                    if(hasContent(cell) && cell.getRow() > rowIndex){
                        cellTexts.add(cell.getContents());
                    }
                }
            }
        }
        return cellTexts;
    }

    @Override
    public void close() {
        if(workbook != null){
            workbook.close();
            // Clearing the field makes later reads return empty lists and a second close do
            // nothing.
            workbook = null;
        }
    }

    @Override
    public void load(File file) {
        // The previous workbook is closed before the new one is opened. If opening fails, the
        // reader is left with no workbook.
        close();
        openFile(file);
    }

    @Override
    public List<String> readSheetNames() {
        sheetNames.clear();
        if(workbook != null){
            for (int i = 0; i < workbook.getNumberOfSheets(); i++){
                sheetNames.add(workbook.getSheet(i).getName());
            }
        }
        return sheetNames;
    }
}
