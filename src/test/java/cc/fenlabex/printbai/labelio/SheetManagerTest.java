/*
 * Tests that SheetManager's reader gives the same small "Goods" table from an .xls written with
 * jxl and from a hand-built .xlsx zip. It also covers .xlsx details: shared strings, rich text,
 * phonetic runs, formula results, booleans, blank columns and a missing shared-strings part.
 * Helpers write the fixture files into a JUnit temporary folder, and assertReadsGoods loads a file
 * through the singleton manager and checks sheet names, row numbers, one row and ranges in both
 * directions. The last test reloads the same ExcelReader and XlsReader, showing that a new load
 * replaces the old data and that a bad file leaves them empty.
 */
package cc.fenlabex.printbai.labelio;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** Reads a sheet "Goods" (name/price, apple/3, pear/5) the way ExcelInputPanel does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SheetManagerTest {

    /**
     * The fixture table is a header row followed by two goods, each with two columns.
     */
    private static final String[][] GOODS = {{"name", "price"}, {"apple", "3"}, {"pear", "5"}};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The singleton is loaded first and then asked for its reader, so the same checks cover
     * whichever reader it returns for the file's kind.
     */
    private static void assertReadsGoods(File file) {
        SheetManager manager = SheetManager.getInstance();
        manager.loadFile(file);
        SheetReader reader = manager.getReader();
        assertEquals(Arrays.asList("Goods"), reader.readSheetNames());
        // readNumbers(0) lists the row indices of sheet 0; three rows give 0, 1, 2.
        assertEquals(Arrays.asList(0, 1, 2), reader.readNumbers(0));
        assertEquals(Arrays.asList("name", "price"), reader.readRow(0, 0));
        // direction 0: down the column of startCol 0, below the key row 0
        assertEquals(Arrays.asList("apple", "pear"), reader.readRange(0, 0, 0, 0));
        // direction 1: along the row 2, right of column 0
        assertEquals(Arrays.asList("5"), reader.readRange(1, 0, 2, 0));
    }

    /** Writes the goods sheet as an .xls through jxl. */
    static File writeGoodsXls(File file) throws Exception {
        WritableWorkbook workbook = Workbook.createWorkbook(file);
        WritableSheet sheet = workbook.createSheet("Goods", 0);
        for (int r = 0; r < GOODS.length; r++) {
            for (int c = 0; c < 2; c++) {
                // jxl's Label takes the column before the row, so cell (c, r) holds GOODS[r][c].
                sheet.addCell(new Label(c, r, GOODS[r][c]));
            }
        }
        // write() puts the cells into the file and close() ends the workbook; the reader only runs
        // after both.
        workbook.write();
        workbook.close();
        return file;
    }

    @Test
    public void xlsIsReadThroughJxl() throws Exception {
        assertReadsGoods(writeGoodsXls(folder.newFile("goods.xls")));
    }

    @Test
    public void xlsxIsReadFromItsXml() throws Exception {
        File file = folder.newFile("goods.xlsx");
        // Text cells index the shared strings; "price" is rich text in two runs, "3" a plain
        // number and "5" a formula's string result.
        String rows = "<row><c t=\"s\"><v>0</v></c><c t=\"s\"><v>3</v></c></row>"
                + "<row><c t=\"s\"><v>1</v></c><c><v>3</v></c></row>"
                + "<row><c t=\"s\"><v>2</v></c><c t=\"str\"><f>2+3</f><v>5</v></c></row>";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The zip holds just three parts: the sheet is named in workbook.xml and its cells are
            // in worksheets/sheet1.xml.
            put(zip, "xl/workbook.xml", "<workbook><sheets><sheet name=\"Goods\" sheetId=\"1\"/></sheets></workbook>");
            put(zip, "xl/sharedStrings.xml", "<sst><si><t>name</t></si><si><t>apple</t></si><si><t>pear</t></si><si><r><t>pri</t></r><r><t>ce</t></r></si></sst>");
            put(zip, "xl/worksheets/sheet1.xml", "<worksheet><sheetData>" + rows + "</sheetData></worksheet>");
        }
        assertReadsGoods(file);
    }

    /** Writes a one-sheet .xlsx of the given rows; null strings leave out the shared-strings part. */
    private static File writeXlsx(File file, String strings, String rows) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "xl/workbook.xml", "<workbook><sheets><sheet name=\"Goods\" sheetId=\"1\"/></sheets></workbook>");
            // With strings set to null, no cell may refer to a shared string, as in the
            // numbers-only case below.
            if (strings != null) put(zip, "xl/sharedStrings.xml", "<sst>" + strings + "</sst>");
            put(zip, "xl/worksheets/sheet1.xml", "<worksheet><sheetData>" + rows + "</sheetData></worksheet>");
        }
        return file;
    }

    @Test
    public void xlsxCellsKeepTheirTextAndColumn() throws Exception {
        // Numbers only: Excel writes no shared-strings part.
        SheetManager manager = SheetManager.getInstance();
        // Cells without a t attribute are plain numbers and read back as their text, "1" and "2".
        manager.loadFile(writeXlsx(folder.newFile("numbers.xlsx"), null,
                "<row r=\"1\"><c r=\"A1\"><v>1</v></c><c r=\"B1\"><v>2</v></c></row>"));
        assertEquals(Arrays.asList("1", "2"), manager.getReader().readRow(0, 0));

        // A phonetic reading belongs to its string; a boolean cell keeps its value; a row whose
        // cell A is blank has its text in column B.
        manager.loadFile(writeXlsx(folder.newFile("cities.xlsx"),
                "<si><t>name</t></si><si><t>\u6771\u4eac</t><rPh sb=\"0\" eb=\"2\"><t>\u30c8\u30a6\u30ad\u30e7\u30a6</t></rPh></si>",
                "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"b\"><v>1</v></c></row>"
                        + "<row r=\"2\"><c r=\"B2\" t=\"s\"><v>1</v></c></row>"));
        SheetReader reader = manager.getReader();
        // The boolean cell B1 holds 1 and reads back as "1", and the phonetic run inside string 1
        // adds nothing to that string's text.
        assertEquals(Arrays.asList("name", "1"), reader.readRow(0, 0));
        // Row 2 has only cell B2, so reading down column 1 below key row 0 finds string 1 there.
        assertEquals(Arrays.asList("\u6771\u4eac"), reader.readRange(0, 0, 0, 1));
        // Column 0 below the key row is empty, because B2's reference places its text in column B
        // and not in column A.
        assertEquals(Arrays.asList(), reader.readRange(0, 0, 0, 0));
    }

    @Test
    public void aReaderLoadedAgainReadsTheNewFileOrNothing() throws Exception {
        String strings = "<si><t>name</t></si><si><t>size</t></si>";
        // A fresh ExcelReader is used directly, without the singleton, and reused across three
        // loads.
        ExcelReader xlsx = new ExcelReader();
        xlsx.load(writeXlsx(folder.newFile("a.xlsx"), strings, "<row><c t=\"s\"><v>0</v></c></row>"));
        assertEquals(Arrays.asList("name"), xlsx.readRow(0, 0));
        // The shared strings are the same but the row now points at index 1, so getting "size"
        // instead of "name" shows that the first file's data is gone.
        xlsx.load(writeXlsx(folder.newFile("b.xlsx"), strings, "<row><c t=\"s\"><v>1</v></c></row>"));
        assertEquals(Arrays.asList("size"), xlsx.readRow(0, 0));
        // A string index past the table spoils the sheet: no part of it is read.
        xlsx.load(writeXlsx(folder.newFile("c.xlsx"), strings,
                "<row><c t=\"s\"><v>0</v></c></row><row><c t=\"s\"><v>5</v></c></row>"));
        assertEquals(Arrays.asList(), xlsx.readRow(0, 0));

        XlsReader xls = new XlsReader();
        xls.load(writeGoodsXls(folder.newFile("goods.xls")));
        assertEquals(Arrays.asList("name", "price"), xls.readRow(0, 0));
        File broken = folder.newFile("broken.xls");
        // Plain text bytes give jxl nothing it can parse as a workbook.
        Files.write(broken.toPath(), "not a workbook".getBytes(StandardCharsets.UTF_8));
        xls.load(broken);
        assertEquals(Arrays.asList(), xls.readRow(0, 0));
        // After the failed load, neither the rows nor the sheet names of goods.xls remain.
        assertEquals(Arrays.asList(), xls.readSheetNames());
    }

    private static void put(ZipOutputStream zip, String name, String xml) throws Exception {
        // Each entry is opened, written as UTF-8 and closed before the next one; the caller's try
        // block closes the zip.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(xml.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
