/*
 * Reads and writes label documents as property lists, turning a file into a Label with its Units
 * and back again. loadLabel parses the file and copies the top-level settings and the
 * OptionalCommand name and size. It then walks the Unit array, setting the shared geometry on each
 * Unit before a branch on its name reads the type-specific keys. Spreadsheet-bound text units may
 * rebuild their sheet in the cache and pull cells through the shared SheetManager singleton.
 * saveLabel builds the mirror tree, mostly skipping zero-valued numbers, and writes it as XML.
 */
package cc.fenlabex.printbai.labelio;

import android.util.Log;

import cc.fenlabex.printbai.App;
import cc.fenlabex.printbai.data.module.Excel;
import cc.fenlabex.printbai.data.module.Label;
import cc.fenlabex.printbai.data.module.Unit;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.util.common.FileUtils;

/**
 * Converts a Label to and from a property-list dictionary tree on disk. The top level holds the
 * label settings and a "Unit" array with one dictionary per element. The keys each element gets
 * depend on its name: TEXT, TIME, BARCODE, QRCODE, RESIMAGE, PICTURE or GRAPH.
 */
public class LabelFileIO {
    /**
     * Log tag, used only for the message written after a spreadsheet is rebuilt.
     */
    private static final String TAG = "o0o8\u3007";

    /**
     * Returns null when no file exists at the path. Otherwise it parses with PropertyListParser,
     * which detects the format from the content, so the XML written by saveLabel reads back. The
     * root must be a dictionary holding an OptionalCommand dictionary with a Size dictionary and a
     * Unit array. If not, a ClassCastException or NullPointerException escapes, and malformed
     * numbers throw NumberFormatException.
     */
    public static Label loadLabel(String url) throws PropertyListFormatException, IOException, ParseException, ParserConfigurationException, SAXException {

        File labelFile = new File(url);
        if (!labelFile.exists()) {
            return null;
        }
        NSDictionary dict = (NSDictionary) PropertyListParser.parse(new FileInputStream(labelFile));
        Label result = new Label();
        // Top-level keys are optional, and each setter runs only when its key exists, so absent
        // keys leave the new Label's own defaults. Values go through toString() first, so a
        // boolean parses the same whether stored as a plist boolean or as the string "true"; any
        // other text gives false.
        NSObject continuity = dict.get("continuity");
        if (continuity != null) {
            result.setContinuity(Boolean.parseBoolean(continuity.toString()));
        }
        NSObject consumable = dict.get("consumable");
        if (consumable != null) {
            result.setConsumable(consumable.toString());
        }
        NSObject borderPath = dict.get("borderPath");
        if (borderPath != null) {
            result.setBorderPath(borderPath.toString());
        }
        NSObject paperDirection = dict.get("paperDirection");
        if (paperDirection != null) {
            result.setPaperDirection(Integer.parseInt(paperDirection.toString()));
        }
        // OptionalCommand and its Size dictionary are required, since get is called on both
        // without a null check. GAP, which saveLabel writes here, is not read back.
        NSDictionary optionalCommand = (NSDictionary) dict.get("OptionalCommand");

        NSObject name = optionalCommand.get("NAME");
        NSDictionary size = (NSDictionary) optionalCommand.get("Size");
        NSObject width = size.get("width");
        NSObject height = size.get("height");
        if (name != null)
            result.setName(name.toString());
        if (width != null)
            result.setWidth(Integer.valueOf(width.toString()));
        if (height != null)
            result.setHeight(Integer.valueOf(height.toString()));

        // A missing Unit array throws at count(), while an empty one yields a Label with no units.
        NSArray unit = (NSArray) dict.get("Unit");

        // Each element must be a dictionary, and units are added to the label in array order.
        for (int i = 0; i < unit.count(); i++) {
            Unit unit1 = new Unit();
            NSDictionary unit_dict = (NSDictionary) unit.objectAtIndex(i);
            NSObject unit_name = unit_dict.get("name");
            NSObject unit_rotation = unit_dict.get("degree");
            NSObject unit_viewWidth = unit_dict.get("viewWidth");
            NSObject unit_viewHeight = unit_dict.get("viewHeight");
            NSObject unit_content = unit_dict.get("content");
            NSObject unit_scalex = unit_dict.get("scaleX");
            NSObject unit_scaley = unit_dict.get("scaleY");
            // x and y go through Float.valueOf, so both integer text (PICTURE saves ints) and real
            // values read back.
            NSObject x = unit_dict.get("x");
            NSObject y = unit_dict.get("y");

            if (x != null) {
                unit1.setX(Float.valueOf(x.toString()));
            }
            if (y != null) {
                unit1.setY(Float.valueOf(y.toString()));
            }
            // Every unit needs a name key; requireNonNull throws NullPointerException otherwise,
            // before any type branch runs.
            unit1.setName(Objects.requireNonNull(unit_name).toString());
            // Rotation is taken from degree, not from rotation, which saveLabel writes for every
            // unit but this method ignores. degree is saved only when non-zero, so a zero rotation
            // leaves this setter uncalled.
            if (unit_rotation != null)
                unit1.setDegree(Float.parseFloat(unit_rotation.toString()));
            if (unit_viewWidth != null)
                unit1.setWidth(Integer.valueOf(unit_viewWidth.toString()));
            if (unit_viewHeight != null)
                unit1.setHeight(Integer.valueOf(unit_viewHeight.toString()));
            // Generic content is set first, and BARCODE, RESIMAGE and PICTURE may overwrite it
            // below from code or path.
            if (unit_content != null)
                unit1.setContent(unit_content.toString());
            if (unit_scalex != null) {
                unit1.setScaleX(Float.valueOf(unit_scalex.toString()));
            }
            if (unit_scaley != null) {
                unit1.setScaleY(Float.valueOf(unit_scaley.toString()));
            }
            // TEXT and TIME share the styling, spreadsheet and serial-number keys, and TIME also
            // reads its clock settings further down.
            if ("TEXT".equals(unit_name.toString()) || "TIME".equals(unit_name.toString())) {
                NSObject font = unit_dict.get("font");
                NSObject textSize = unit_dict.get("fontSize");
                NSObject isBold = unit_dict.get("bold");
                NSObject isTilt = unit_dict.get("tilt");
                NSObject isUnderline = unit_dict.get("underline");
                NSObject isDeleteLine = unit_dict.get("deleteLine");
                NSObject isSerialNumber = unit_dict.get("isSerialNumber");
                NSObject increment = unit_dict.get("increment");
                NSObject isExcel = unit_dict.get("isExcel");
                NSObject excel = unit_dict.get("excelPath");
                NSObject row = unit_dict.get("row");
                NSObject col = unit_dict.get("startCol");
                NSObject direction = unit_dict.get("direction");
                NSObject sheet = unit_dict.get("sheet");
                NSObject end = unit_dict.get("end");
                NSObject excel_data = unit_dict.get("excelData");
                NSObject excel_cursor = unit_dict.get("excelCursor");
                NSObject gravity = unit_dict.get("gravity");
                if (gravity != null)
                    unit1.setGravity(Integer.parseInt(gravity.toString()));
                if (font != null)
                    unit1.setFont(font.toString());
                if (textSize != null)
                    unit1.setTextSize(Integer.valueOf(textSize.toString()));
                if (isBold != null)
                    unit1.setBold(Boolean.parseBoolean(isBold.toString()));
                if (isTilt != null)
                    unit1.setTilt(Boolean.parseBoolean(isTilt.toString()));
                if (isUnderline != null)
                    unit1.setUnderline(Boolean.parseBoolean(isUnderline.toString()));
                if (isDeleteLine != null)
                    unit1.setDeleteLine(Boolean.parseBoolean(isDeleteLine.toString()));
                // When isExcel exists, excelCursor must also exist, since its toString runs
                // without a check. A present excelPath further requires row, startCol, direction,
                // sheet and end, each parsed as an integer.
                if (isExcel != null) {
                    unit1.setExcel(Boolean.parseBoolean(isExcel.toString()));
                    unit1.setCursor(Integer.parseInt(excel_cursor.toString()));
                    if (excel != null) {
                        Excel excel1 = new Excel();
                        excel1.setPath(excel.toString());
                        excel1.setRow(Integer.parseInt(row.toString()));
                        excel1.setStartCol(Integer.parseInt(col.toString()));
                        excel1.setDirection(Integer.parseInt(direction.toString()));
                        excel1.setSheet(Integer.parseInt(sheet.toString()));
                        excel1.setEnd(Integer.parseInt(end.toString()));
                        File excelFile = new File(excel1.getPath());
                        // Recreate the spreadsheet in the cache from the embedded data when the original is gone
                        if (!excelFile.exists() && excel_data != null) {
                            String data = excel_data.toString();
                            // The rebuilt spreadsheet goes under the cache's "temporary" folder
                            // with the original file name. The load below uses this new path
                            // whether or not the save reported success, and the unit keeps it so
                            // that the next save embeds the rebuilt sheet again.
                            excelFile = new File(App.getAppContext().getCacheDir() + File.separator + "temporary", excelFile.getName());
                            excel1.setPath(excelFile.getAbsolutePath());
                            if (FileUtils.saveToFile(data, excelFile)) {
                                Log.e(TAG, "excel文件创建成功");
                            }
                        }
                        // The singleton is loaded again for every spreadsheet unit in turn. A null
                        // reader skips cell extraction, so setCells is never called for that
                        // Excel.
                        SheetManager manager = SheetManager.getInstance();
                        manager.loadFile(excelFile);

                        if (manager.getReader() != null) {
                            // keys is the whole row at the stored row index, and trips is read
                            // from that row and start column along the stored direction.
                            List<String> keys = manager.getReader().readRow(excel1.getSheet(), excel1.getRow());
                            List<String> trips = manager.getReader().readRange(excel1.getDirection(), excel1.getSheet(), excel1.getRow(), excel1.getStartCol());
                            List<String> cells = new ArrayList<>();
                            // Cells are the keys entry at startCol followed by trips[0] through
                            // trips[end] inclusive. Example: startCol 2 and end 3 give keys[2],
                            // trips[0], trips[1], trips[2] and trips[3], five cells in all. trips
                            // needs more than end entries, or get throws
                            // IndexOutOfBoundsException.
                            cells.add(keys.get(excel1.getStartCol()));
                            for (int j = 0; j <= excel1.getEnd(); j++) {
                                cells.add(trips.get(j));
                            }
                            excel1.setCells(cells);
                        }
                        // The Excel is attached only when excelPath exists. With isExcel alone the
                        // unit keeps just the flag and cursor.
                        unit1.setExcel(excel1);
                    }
                }


                // increment is read only alongside isSerialNumber, matching saveLabel, which
                // writes both keys together for serial TEXT units.
                if (isSerialNumber != null) {
                    unit1.setSerialNumber(Boolean.parseBoolean(isSerialNumber.toString()));
                    if (increment != null) {
                        unit1.setIncrement(increment.toString());
                    }
                }
                // TIME keeps its format choices as indices, parsed as integers from the strings
                // saveLabel writes for date-format and time-format.
                if ("TIME".equals(unit_name.toString())) {
                    NSObject auto = unit_dict.get("auto");
                    NSObject date_format = unit_dict.get("date-format");
                    NSObject time_format = unit_dict.get("time-format");
                    if (auto != null) {
                        // auto is stored as a string, and Boolean.valueOf gives true for "true" in
                        // any letter case and false otherwise.
                        unit1.setAuto(Boolean.valueOf(auto.toString()));
                    }
                    if (date_format != null) {
                        unit1.setSelectDateIndex(Integer.parseInt(date_format.toString()));
                    }
                    if (time_format != null) {
                        unit1.setSelectTimeIndex(Integer.parseInt(time_format.toString()));
                    }
                }
            } else if ("BARCODE".equals(unit_name.toString())) {
                // BARCODE text sits under code and replaces content. text-position fills the same
                // gravity field that TEXT reads from gravity.
                NSObject code = unit_dict.get("code");
                NSObject code_type = unit_dict.get("code-type");
                NSObject text_position = unit_dict.get("text-position");
                if (code != null)
                    unit1.setContent(code.toString());
                if (code_type != null)
                    unit1.setType(code_type.toString());
                if (text_position != null)
                    unit1.setGravity(Integer.parseInt(text_position.toString()));
            } else if ("QRCODE".equals(unit_name.toString())) {
                // The level is read from ecclever as an integer, the key saveLabel fills from
                // getErrorLevel.
                NSObject ecclever = unit_dict.get("ecclever");
                if (ecclever != null)
                    unit1.setErrorLevel(Integer.parseInt(ecclever.toString()));
            } else if ("GRAPH".equals(unit_name.toString())) {
                // saveLabel writes fill, dotted and type as strings; parseBoolean and toString
                // read them back unchanged.
                NSObject fill = unit_dict.get("fill");
                NSObject lineWidth = unit_dict.get("lineWidth");
                NSObject dotted = unit_dict.get("dotted");
                NSObject type = unit_dict.get("type");
                NSObject spacing = unit_dict.get("spacing");
                if (fill != null) {
                    unit1.setFill(Boolean.parseBoolean(fill.toString()));
                }
                if (lineWidth != null) {
                    unit1.setLineWidth(Integer.parseInt(lineWidth.toString()));
                }
                if (dotted != null) {
                    unit1.setDottedLine(Boolean.parseBoolean(dotted.toString()));
                }
                if (type != null) {
                    unit1.setType(type.toString());
                }
                if (spacing != null) {
                    unit1.setSpacing(Integer.parseInt(spacing.toString()));
                }

            } else if ("RESIMAGE".equals(unit_name.toString())) {

                // RESIMAGE keeps its path in content, mirroring saveLabel, which writes content
                // under path.
                NSObject path = unit_dict.get("path");
                if (path != null)
                    unit1.setContent(path.toString());
            } else if ("PICTURE".equals(unit_name.toString())) {
                // PICTURE keeps its path in content and its stored data separately, and the
                // display type and threshold must be integer text.
                NSObject path = unit_dict.get("path");
                NSObject data = unit_dict.get("data");
                NSObject imageShowType = unit_dict.get("imageShowType");
                NSObject thresholdValue = unit_dict.get("thresholdValue");
                NSObject reverse = unit_dict.get("reverse");
                if (path != null) {
                    unit1.setContent(path.toString());
                }
                if (data != null) {
                    unit1.setData(data.toString());
                }
                if (imageShowType != null)
                    unit1.setImageShowType(Integer.parseInt(imageShowType.toString()));

                if (thresholdValue != null)
                    unit1.setThresholdValue(Integer.parseInt(thresholdValue.toString()));
                if (reverse != null)
                    unit1.setReverse(Boolean.parseBoolean(reverse.toString()));

            }
            // A unit whose name matches no branch is still added, with only the shared fields set.
            result.addUnit(unit1);
        }
        return result;
    }

    /**
     * Builds the whole tree in memory and then writes it as an XML property list at filePath. It
     * returns true after writing, and a write failure surfaces as IOException rather than false.
     * label.getUnits() must be non-null, and each unit's content must be non-null for TEXT and
     * TIME, whose branches call getBytes() on it.
     */
    public static boolean saveLabel(Label label, String filePath) throws IOException {

        File labelFile = new File(filePath);
        NSDictionary root = new NSDictionary();

        NSDictionary optionalCommand = new NSDictionary();
        NSDictionary size = new NSDictionary();
        // Width and height nest under OptionalCommand and Size, the layout loadLabel expects.
        size.put("width", label.getWidth());
        size.put("height", label.getHeight());
        optionalCommand.put("NAME", label.getName());
        optionalCommand.put("GAP", label.getGap());
        optionalCommand.put("Size", size);
        root.put("OptionalCommand", optionalCommand);
        root.put("consumable", label.getConsumable());
        root.put("continuity", label.isContinuity());
        root.put("paperDirection", label.getPaperDirection());

        // borderPath is omitted when null or empty, and loadLabel then leaves the Label's border
        // path unset.
        if (label.getBorderPath() != null && !label.getBorderPath().isEmpty()) {
            root.put("borderPath", label.getBorderPath());
        }
        List<Unit> units = label.getUnits();
        int count = units.size();
        // The array is sized to the unit count, and each branch fills index j in place, so the
        // saved order matches the list and loadLabel adds units back in the same order.
        NSArray unitArrayNode = new NSArray(count);

        for (int j = 0; j < units.size(); j++) {
            Unit unit1 = units.get(j);
            NSDictionary unitNode = new NSDictionary();
            String name = unit1.getName();
            // Each branch writes name, x and y plus its own keys. Most numeric extras are skipped
            // when zero, and loadLabel's null checks then leave those fields at the Unit defaults.
            boolean isText = "TEXT".equals(name);
            if (isText) {

                // The TEXT content is stored as the string form of the NSString, while TIME below
                // stores the NSString node itself. The loader reads "content" with toString() in
                // both cases. getBytes() uses the platform default charset, which is UTF-8 on
                // Android.
                unitNode.put("content", new NSString(unit1.getContent().getBytes(), "utf-8").toString());
                unitNode.put("name", unit1.getName());
                // rotation is always written, but loadLabel reads rotation only from degree, which
                // is written below when non-zero.
                unitNode.put("rotation", unit1.getDegree());
                unitNode.put("x", unit1.getX());
                unitNode.put("y", unit1.getY());
                unitNode.put("gravity", unit1.getGravity());
                unitNode.put("bold", unit1.isBold());
                unitNode.put("underline", unit1.isUnderline());
                unitNode.put("deleteLine", unit1.isDeleteLine());
                unitNode.put("tilt", unit1.isTilt());
                unitNode.put("font", unit1.getFont());
                // lineSpacing and wordSpace both carry getSpacing, and loadLabel reads neither of
                // them for TEXT.
                unitNode.put("lineSpacing", unit1.getSpacing());
                unitNode.put("wordSpace", unit1.getSpacing());
                // Sizes round up, so 10.2 becomes 11 and 0.4 becomes 1; only an exact 0 drops the
                // key.
                int viewWidth = (int) Math.ceil(unit1.getWidth());
                int viewHeight = (int) Math.ceil(unit1.getHeight());
                if (viewWidth != 0)
                    unitNode.put("viewWidth", viewWidth);
                if (viewHeight != 0)
                    unitNode.put("viewHeight", viewHeight);
                // The cast truncates the text size, e.g. 14.7 saves as 14.
                int textSize = (int) unit1.getTextSize();
                if (textSize != 0)
                    unitNode.put("fontSize", textSize);
                float degree = unit1.getDegree();
                if (degree != 0) {
                    unitNode.put("degree", degree);
                }
                float scaleX = unit1.getScaleX();
                if (scaleX != 0) {
                    unitNode.put("scaleX", scaleX);
                }
                float scaleY = unit1.getScaleY();
                if (scaleY != 0) {
                    unitNode.put("scaleY", scaleY);
                }
                // Spreadsheet keys are written only for Excel-bound units, and getExcel() must
                // then be non-null. excelData comes from the unit's data, which loadLabel uses to
                // rebuild the sheet when excelPath no longer exists.
                if (unit1.isExcel()) {
                    unitNode.put("isExcel", unit1.isExcel());
                    unitNode.put("excelPath", unit1.getExcel().getPath());
                    unitNode.put("row", unit1.getExcel().getRow());
                    unitNode.put("startCol", unit1.getExcel().getStartCol());
                    unitNode.put("direction", unit1.getExcel().getDirection());
                    unitNode.put("sheet", unit1.getExcel().getSheet());
                    unitNode.put("end", unit1.getExcel().getEnd());
                    unitNode.put("excelData", unit1.getData());
                    unitNode.put("excelCursor", unit1.getCursor());
                }


                // increment is written only with the serial flag, the pairing loadLabel checks.
                if (unit1.isSerialNumber()) {
                    unitNode.put("isSerialNumber", unit1.isSerialNumber());
                    unitNode.put("increment", unit1.getIncrement());
                }
                unitArrayNode.setValue(j, unitNode);
            } else if ("TIME".equals(name)) {
                unitNode.put("content", new NSString(unit1.getContent().getBytes(), "utf-8"));
                unitNode.put("name", unit1.getName());
                unitNode.put("rotation", unit1.getDegree());
                unitNode.put("x", unit1.getX());
                unitNode.put("y", unit1.getY());
                unitNode.put("gravity", unit1.getGravity());
                // TIME booleans and format indices are written as strings, and loadLabel's
                // toString-based parsing reads them the same as plist booleans and numbers.
                unitNode.put("auto", String.valueOf(unit1.isAuto()));
                unitNode.put("bold", String.valueOf(unit1.isBold()));
                unitNode.put("underline", String.valueOf(unit1.isUnderline()));
                unitNode.put("deleteLine", String.valueOf(unit1.isDeleteLine()));
                unitNode.put("tilt", String.valueOf(unit1.isTilt()));
                unitNode.put("date-format", String.valueOf(unit1.getSelectDateIndex()));
                unitNode.put("time-format", String.valueOf(unit1.getSelectTimeIndex()));
                unitNode.put("font", unit1.getFont());
                int viewWidth = (int) Math.ceil(unit1.getWidth());
                int viewHeight = (int) Math.ceil(unit1.getHeight());
                if (viewWidth != 0)
                    unitNode.put("viewWidth", viewWidth);
                if (viewHeight != 0)
                    unitNode.put("viewHeight", viewHeight);
                int textSize = (int) unit1.getTextSize();
                if (textSize != 0)
                    unitNode.put("fontSize", textSize);
                float degree = unit1.getDegree();
                if (degree != 0) {
                    unitNode.put("degree", degree);
                }
                float scaleX = unit1.getScaleX();
                if (scaleX != 0) {
                    unitNode.put("scaleX", scaleX);
                }
                float scaleY = unit1.getScaleY();
                if (scaleY != 0) {
                    unitNode.put("scaleY", scaleY);
                }
                // TIME units carry no spreadsheet or serial keys, so the shared TEXT and TIME
                // reads in loadLabel find none for them.
                unitArrayNode.setValue(j, unitNode);
            } else if ("BARCODE".equals(name)) {
                // The barcode value goes under code, which loadLabel reads back into content.
                // height, narrow and wide are written, but loadLabel restores height only from
                // viewHeight.
                unitNode.put("code", unit1.getContent());
                unitNode.put("code-type", unit1.getType());
                unitNode.put("height", unit1.getHeight());
                unitNode.put("name", unit1.getName());
                unitNode.put("narrow", unit1.getNarrow());
                unitNode.put("rotation", unit1.getDegree());
                unitNode.put("wide", unit1.getWide());
                unitNode.put("x", unit1.getX());
                unitNode.put("y", unit1.getY());
                unitNode.put("text-position", unit1.getGravity());
                int viewWidth = (int) Math.ceil(unit1.getWidth());
                int viewHeight = (int) Math.ceil(unit1.getHeight());
                if (viewWidth != 0)
                    unitNode.put("viewWidth", viewWidth);
                if (viewHeight != 0)
                    unitNode.put("viewHeight", viewHeight);
                float scaleX = unit1.getScaleX();
                float scaleY = unit1.getScaleY();
                if (scaleX != 0)
                    unitNode.put("scaleX", unit1.getScaleX());
                if (scaleY != 0)
                    unitNode.put("scaleY", unit1.getScaleY());
                float degree = unit1.getDegree();
                if (degree != 0) {
                    unitNode.put("degree", degree);
                }
                unitArrayNode.setValue(j, unitNode);
            } else if ("QRCODE".equals(name)) {
                // QRCODE keeps its text under content, and ecclever holds the error level that
                // loadLabel parses back as an integer.
                unitNode.put("content", unit1.getContent());
                unitNode.put("ecclever", unit1.getErrorLevel());
                unitNode.put("name", unit1.getName());
                unitNode.put("rotation", unit1.getDegree());
                unitNode.put("x", unit1.getX());
                unitNode.put("y", unit1.getY());
                int viewWidth = (int) Math.ceil(unit1.getWidth());
                int viewHeight = (int) Math.ceil(unit1.getHeight());
                if (viewWidth != 0)
                    unitNode.put("viewWidth", viewWidth);
                if (viewHeight != 0)
                    unitNode.put("viewHeight", viewHeight);
                float scaleX = unit1.getScaleX();
                float scaleY = unit1.getScaleY();
                if (scaleX != 0)
                    unitNode.put("scaleX", unit1.getScaleX());
                if (scaleY != 0)
                    unitNode.put("scaleY", unit1.getScaleY());
                float degree = unit1.getDegree();
                if (degree != 0) {
                    unitNode.put("degree", degree);
                }
                unitArrayNode.setValue(j, unitNode);
            } else if ("RESIMAGE".equals(name)) {

                unitNode.put("name", unit1.getName());
                // The image path is taken from content and stored under path, where loadLabel
                // looks for it.
                unitNode.put("path", unit1.getContent());
                unitNode.put("x", unit1.getX());
                unitNode.put("y", unit1.getY());
                int viewWidth = (int) Math.ceil(unit1.getWidth());
                int viewHeight = (int) Math.ceil(unit1.getHeight());
                if (viewWidth != 0)
                    unitNode.put("viewWidth", viewWidth);
                if (viewHeight != 0)
                    unitNode.put("viewHeight", viewHeight);
                float scaleX = unit1.getScaleX();
                float scaleY = unit1.getScaleY();
                if (scaleX != 0)
                    unitNode.put("scaleX", unit1.getScaleX());
                if (scaleY != 0)
                    unitNode.put("scaleY", unit1.getScaleY());
                float degree = unit1.getDegree();
                if (degree != 0) {
                    unitNode.put("degree", degree);
                }
                unitArrayNode.setValue(j, unitNode);
            } else if ("PICTURE".equals(name)) {

                unitNode.put("name", unit1.getName());
                unitNode.put("path", unit1.getContent());
                unitNode.put("data", unit1.getData());
                unitNode.put("imageShowType", unit1.getImageShowType());
                unitNode.put("thresholdValue", unit1.getThresholdValue());
                unitNode.put("reverse", unit1.isReverse());
                // PICTURE positions are truncated to whole numbers, e.g. x 12.9 saves as 12, and
                // loadLabel reads them back as floats.
                int x = (int) unit1.getX();
                int y = (int) unit1.getY();
                unitNode.put("x", x);
                unitNode.put("y", y);

                int viewWidth = (int) Math.ceil(unit1.getWidth());
                int viewHeight = (int) Math.ceil(unit1.getHeight());
                if (viewWidth != 0)
                    unitNode.put("viewWidth", viewWidth);
                if (viewHeight != 0)
                    unitNode.put("viewHeight", viewHeight);
                float scaleX = unit1.getScaleX();
                float scaleY = unit1.getScaleY();
                if (scaleX != 0)
                    unitNode.put("scaleX", unit1.getScaleX());
                if (scaleY != 0)
                    unitNode.put("scaleY", unit1.getScaleY());
                float degree = unit1.getDegree();
                if (degree != 0) {
                    unitNode.put("degree", degree);
                }
                unitArrayNode.setValue(j, unitNode);
            } else if ("GRAPH".equals(name)) {
                unitNode.put("name", unit1.getName());
                unitNode.put("x", unit1.getX());
                unitNode.put("y", unit1.getY());
                // fill, dotted and type are stored as strings through String.valueOf.
                unitNode.put("fill", String.valueOf(unit1.isFill()));
                unitNode.put("dotted", String.valueOf(unit1.isDottedLine()));
                unitNode.put("type", String.valueOf(unit1.getType()));
                int viewWidth = (int) Math.ceil(unit1.getWidth());
                int viewHeight = (int) Math.ceil(unit1.getHeight());
                // These truncate rather than round up, so a width of 0.6 gives 0 and skips the
                // width key, while viewWidth is still written as 1.
                int width = (int) unit1.getWidth();
                int height = (int) unit1.getHeight();
                int lineWidth = unit1.getLineWidth();
                int spacing = unit1.getSpacing();
                String code = unit1.getContent();
                if (viewWidth != 0)
                    unitNode.put("viewWidth", viewWidth);
                if (viewHeight != 0)
                    unitNode.put("viewHeight", viewHeight);
                if (width != 0)
                    unitNode.put("width", unit1.getWide());
                if (height != 0)
                    unitNode.put("height", unit1.getHeight());
                // code is written only when content is non-null, and loadLabel reads no code key
                // for GRAPH.
                if (code != null)
                    unitNode.put("code", code);
                if (lineWidth != 0)
                    unitNode.put("lineWidth", unit1.getLineWidth());
                float scaleX = unit1.getScaleX();
                float scaleY = unit1.getScaleY();
                if (scaleX != 0)
                    unitNode.put("scaleX", unit1.getScaleX());
                if (scaleY != 0)
                    unitNode.put("scaleY", unit1.getScaleY());
                float degree = unit1.getDegree();
                if (degree != 0) {
                    unitNode.put("degree", degree);
                }
                // spacing is skipped at 0, matching loadLabel's null check, which then leaves the
                // Unit's spacing unset.
                if (spacing != 0) {
                    unitNode.put("spacing", spacing);
                }
                unitArrayNode.setValue(j, unitNode);
            }
        }
        // The array is attached after the loop, once every index has been filled.
        root.put("Unit", unitArrayNode);
        // saveAsXML writes the XML plist form, which PropertyListParser.parse in loadLabel
        // accepts.
        PropertyListParser.saveAsXML(root, labelFile);
        return true;
    }
}
