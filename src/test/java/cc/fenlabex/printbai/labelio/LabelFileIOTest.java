/*
 * Saves labels to a template file with LabelFileIO and loads them back. One test fills every unit
 * kind and compares the units as Gson JSON before and after. The other deletes the sheet a text
 * unit reads from and checks that loading rebuilds it from the copy embedded in the unit.
 */
package cc.fenlabex.printbai.labelio;

import static org.junit.Assert.assertEquals;

import app.util.common.FileUtils;

import cc.fenlabex.printbai.App;
import cc.fenlabex.printbai.data.module.Excel;
import cc.fenlabex.printbai.data.module.Label;
import cc.fenlabex.printbai.data.module.Unit;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LabelFileIOTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared geometry with a fractional position, rotation and scale, so a round trip that dropped
     * the fraction would change the JSON.
     */
    private static Unit unit(String name, String content) {
        Unit unit = new Unit();
        unit.setName(name);
        unit.setContent(content);
        unit.setX(10.5f);
        unit.setY(20);
        unit.setWidth(120);
        unit.setHeight(30);
        unit.setDegree(90.5f);
        unit.setScaleX(1.5f);
        unit.setScaleY(1.5f);
        return unit;
    }

    private static Unit graph(String type, boolean fill) {
        Unit unit = unit("GRAPH", null);
        unit.setType(type);
        unit.setFill(fill);
        // Dotted is the opposite of fill, so the three graphs below cover both values of each.
        unit.setDottedLine(!fill);
        unit.setLineWidth(3);
        unit.setSpacing(2);
        return unit;
    }

    @Test
    public void savedLabelWithEveryUnitKindLoadsBackTheSame() throws Exception {
        // The sheet file that the text unit's Excel settings point at.
        File sheetFile = SheetManagerTest.writeGoodsXls(folder.newFile("goods.xls"));

        // No time or preview path; only the size and paper settings are checked after loading.
        Label label = new Label("shelf", null, null);
        label.setWidth(40);
        label.setHeight(30);
        label.setConsumable("white");
        label.setContinuity(true);
        label.setPaperDirection(1);
        label.setBorderPath("border/01/a");

        Unit text = unit("TEXT", "Hello 世界");
        text.setFont("hei.ttf");
        text.setTextSize(12);
        text.setBold(true);
        text.setUnderline(true);
        text.setGravity(1);
        text.setSerialNumber(true);
        text.setIncrement("2");
        Excel excel = new Excel();
        excel.setPath(sheetFile.getAbsolutePath());
        excel.setEnd(1);
        // the header at startCol, then the cells below it up to end
        excel.setCells(Arrays.asList("name", "apple", "pear"));
        // Both setExcel overloads are used: one sets the flag and the other sets the Excel
        // settings.
        text.setExcel(true);
        text.setExcel(excel);
        text.setCursor(1);

        Unit time = unit("TIME", "2026-12-16");
        time.setAuto(true);
        time.setTilt(true);
        time.setSelectDateIndex(2);
        time.setSelectTimeIndex(1);
        time.setFont("hei.ttf");
        time.setTextSize(10);
        time.setGravity(2);

        Unit barcode = unit("BARCODE", "6901234567892");
        barcode.setType("EAN_13");
        barcode.setGravity(2);
        Unit qrcode = unit("QRCODE", "https://example.org");
        qrcode.setErrorLevel(3);
        Unit picture = unit("PICTURE", "/sdcard/a.png");
        // A whole-number x in place of the shared 10.5.
        picture.setX(10);
        picture.setData("iVBORw0KGgo=");
        picture.setImageShowType(1);
        picture.setThresholdValue(128);
        picture.setReverse(true);
        Unit resImage = unit("RESIMAGE", "logo/03/a.png");

        // Three graphs with type codes 100, 101 and 102; only the middle one is filled.
        label.addUnit(Arrays.asList(text, time, barcode, qrcode,
                graph("100", false), graph("101", true), graph("102", false), picture, resImage));

        String path = new File(folder.getRoot(), "shelf.tmp").getAbsolutePath();
        LabelFileIO.saveLabel(label, path);
        Label loaded = LabelFileIO.loadLabel(path);

        assertEquals("shelf", loaded.getName());
        assertEquals(40, loaded.getWidth());
        assertEquals(30, loaded.getHeight());
        assertEquals("white", loaded.getConsumable());
        assertEquals(true, loaded.isContinuity());
        assertEquals(1, loaded.getPaperDirection());
        assertEquals("border/01/a", loaded.getBorderPath());
        Gson gson = new Gson();
        // Every serialized unit field must match, including the nested Excel settings and the list
        // order.
        assertEquals(gson.toJson(label.getUnits()), gson.toJson(loaded.getUnits()));
    }

    @Test
    public void missingSheetIsRebuiltFromTheEmbeddedData() throws Exception {
        File sheetFile = SheetManagerTest.writeGoodsXls(folder.newFile("goods.xls"));
        Unit text = unit("TEXT", "apple");
        Excel excel = new Excel();
        excel.setPath(sheetFile.getAbsolutePath());
        excel.setEnd(0);
        text.setExcel(true);
        text.setExcel(excel);
        // The whole sheet file, Base64-encoded, travels inside the unit.
        text.setData(FileUtils.fileToBase64(sheetFile));
        Label label = new Label("shelf", null, null);
        label.addUnit(text);
        String path = new File(folder.getRoot(), "shelf.tmp").getAbsolutePath();
        LabelFileIO.saveLabel(label, path);
        // Deleted after saving, so loading can only use the embedded copy.
        sheetFile.delete();

        Excel loaded = LabelFileIO.loadLabel(path).getUnits().get(0).getExcel();
        // The rebuilt sheet keeps its file name under the cache directory's temporary folder.
        File rebuilt = new File(App.getAppContext().getCacheDir(), "temporary/goods.xls");
        assertEquals(rebuilt.getAbsolutePath(), loaded.getPath());
        // With end 0, the cells read back are the header and the one cell below it.
        assertEquals(Arrays.asList("name", "apple"), loaded.getCells());
    }
}
