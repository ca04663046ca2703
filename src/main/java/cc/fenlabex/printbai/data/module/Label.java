/*
 * Room entity for the labels table, keyed by label name. It stores a label's size, text
 * timestamps, thumbnail path, print count, gap, paper direction, consumable, border and temporary
 * file paths, continuity flag and its units as a JSON string. The in-memory units list is not
 * stored. getUnits fills it lazily: first from the file at tmpPath, then from a zip beside it, and
 * otherwise by parsing unitStr with Gson. Adding units sets unitStr to an empty string, so the
 * stored text no longer describes the list until setUnitStr is called.
 */
package cc.fenlabex.printbai.data.module;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import cc.fenlabex.printbai.labelio.ZipUtils;
import cc.fenlabex.printbai.labelio.LabelFileIO;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     desc   :标签实体
 * </pre>
 */

@Entity(tableName = "labels")
public final class Label {
    @Ignore
    public Label(){}

    /**
     * Room fills the columns this constructor does not take through the matching setters.
     */
    public Label(@NonNull String name, String createData,String picture) {
        this.name = name;
        this.createData = createData;
        this.picture = picture;
    }

    /**
     * 标签名称
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "name")
    @SuppressWarnings("all")
    private String name;
    /**
     * 宽度
     */
    @ColumnInfo(name = "width")
    @SuppressWarnings("all")
    private int width;
    /**
     * 高度
     */
    @ColumnInfo(name = "height")
    @SuppressWarnings("all")
    private int height;

    /**
     * 创建时间
     */
    @ColumnInfo(name = "create_date")
    @SuppressWarnings("all")
    private String createData;

    /**
     * 上次保存时间
     */
    @ColumnInfo(name = "modification")
    @SuppressWarnings("all")
    private String modification;

    /**
     * 标签缩略图
     */
    @ColumnInfo(name = "picture")
    @SuppressWarnings("all")
    private String picture;

    /**
     * 打印份数
     */
    @ColumnInfo(name = "count")
    @SuppressWarnings("all")
    private int count;

    /**
     * 切纸
     */
    @ColumnInfo(name = "shard")
    @SuppressWarnings("all")
    private boolean shard;


    /**
     * 单元数据生成的JSON字符串[数据库使用]
     */
    @ColumnInfo(name = "unit")
    @SuppressWarnings("all")
    private String unitStr;
    /**
     * 标签间隙
     */
    @ColumnInfo(name = "gap")
    @SuppressWarnings("all")
    private int gap;

    /**
     * 纸张方向
     */
    @ColumnInfo(name = "direction")
    @SuppressWarnings("all")
    private int paperDirection;

    /**
     * 标签组成单元集合[程序使用]
     */
    @Ignore
    @SuppressWarnings("all")
    private List<Unit> units;


    /**
     * 耗材名称
     */
    @ColumnInfo(name = "consumable")
    @SuppressWarnings("all")
    private String consumable;

    /**
     * 边框本地路径
     */
    @ColumnInfo(name = "border_path")
    @SuppressWarnings("all")
    private String borderPath;

    /**
     * 临时文件路径
     */
    @ColumnInfo(name = "tmp_path")
    @SuppressWarnings("all")
    private String tmpPath;

    /**
     * 是否为连续标签
     */
    @ColumnInfo(name = "continuity")
    private boolean isContinuity;

    private String objectToString(List<Unit> units) {
        return new Gson().toJson(units);
    }

    /**
     * Parses a JSON array into a list of Unit with Gson; a null input gives a null list.
     */
    private List<Unit> stringToObject(String unit) {
        return new Gson().fromJson(unit, new TypeToken<List<Unit>>() {
        }.getType());
    }

    /**
     * Creates the list on first use and appends. If this runs before getUnits, the tmp file and
     * unitStr are never read, because getUnits loads only while units is null.
     */
    public void addUnit(@NonNull Unit unit) {
        if (units == null)
            units = new ArrayList<>();
        units.add(unit);
        unitStr = "";
    }

    /**
     * Appends the whole list; a null argument makes addAll throw NullPointerException.
     */
    public void addUnit(@NonNull List<Unit> unitList) {
        if (units == null)
            units = new ArrayList<>();
        units.addAll(unitList);
        unitStr = "";
    }

    /**
     * Empties the list but leaves it non-null, so later getUnits calls return it empty and do not
     * reload; unitStr is left as it was.
     */
    public void clearUnits() {
        if (null != units)
            units.clear();
    }

    /**
     * 标签名称
     */
    @NonNull
    public String getName() {
        return name;
    }

    /**
     * 标签宽度
     */
    public int getWidth() {
        return width;
    }

    /**
     * 标签高度
     */
    public int getHeight() {
        return height;
    }

    /**
     * 标签创建时间
     */
    public String getCreateData() {
        return createData;
    }

    /**
     * 标签最近保存时间
     */
    public String getModification() {
        return modification;
    }

    /**
     * 标签预览图的本地路径
     */
    public String getPicture() {
        return picture;
    }

    /**
     * 标签打印份数
     */
    public int getCount() {
        return count;
    }

    /**
     * 是否需要切纸
     */
    public boolean isShard() {
        return shard;
    }

    /**
     * 获取用于数据库保存的JSON字符串
     */
    public String getUnitStr() {
        return unitStr;
    }

    /**
     * 标签组成单元数据集合
     */
    public List<Unit> getUnits() {
        // Loading runs only while units is null. With a non-empty tmpPath the file route is taken
        // and unitStr is not consulted, even if both loads fail.
        if (units == null && (null!=tmpPath && !tmpPath.isEmpty())) {
            File file = new File(tmpPath);
            Label label;
            if (file.exists()) {
                try {
                    // Any exception is printed and swallowed. units stays null if loadLabel
                    // throws, or stays empty if the copy fails after the list was created.
                    label = LabelFileIO.loadLabel(tmpPath);
                    units = new ArrayList<>();
                    units.addAll(label.getUnits());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // When the tmp file is missing, looks for a zip at the same path with every "tmp"
                // replaced by "zip", e.g. /a/x.tmp becomes /a/x.zip; String.replace changes every
                // occurrence, including any inside directory names.
                file = new File(tmpPath.replace("tmp","zip"));
                if (file.exists()) {
                    try {
                        // Extracts into the zip's own folder, keeps the last extracted file whose
                        // name ends in .tmp and deletes every other extracted file; if none ends
                        // in .tmp, file still points at the zip when loadLabel is called.
                        List<File> fileList = ZipUtils.extractToDir(file.getAbsolutePath(), file.getParent());
                        for (File f:
                             fileList) {
                            if (f.getName().endsWith(".tmp")) {
                                file = f;
                            }else{
                                f.delete();
                            }
                        }
                        label = LabelFileIO.loadLabel(file.getAbsolutePath());
                        units = new ArrayList<>();
                        units.addAll(label.getUnits());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }else if (units == null ){
            // With no tmpPath, parses the JSON kept for the database; a null unitStr leaves units
            // null.
            units = stringToObject(unitStr);
        }
        // May return null, so callers must check before iterating.
        return units;
    }

    /**
     * 标签印刷间隙
     */
    public int getGap() {
        return gap;
    }

    /**
     * 标签印刷方向
     */
    public int getPaperDirection() {
        return paperDirection;
    }

    public String getConsumable() {
        return consumable;
    }

    public String getBorderPath() {
        return borderPath;
    }

    public String getTmpPath() {
        return tmpPath;
    }

    public boolean isContinuity() {
        return isContinuity;
    }

    public void setBorderPath(String borderPath) {
        this.borderPath = borderPath;
    }

    public void setConsumable(String consumable) {
        this.consumable = consumable;
    }

    public void setContinuity(boolean continuity) {
        isContinuity = continuity;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCreateData(String createData) {
        this.createData = createData;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setModification(String modification) {
        this.modification = modification;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    public void setPaperDirection(int paperDirection) {
        this.paperDirection = paperDirection;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setShard(boolean shard) {
        this.shard = shard;
    }

    public void setTmpPath(String tmpPath) {
        this.tmpPath = tmpPath;
    }

    /**
     * Replaces only the JSON text; a units list already loaded is not parsed again.
     */
    public void setUnitStr(String unitStr) {
        this.unitStr = unitStr;
    }

    /**
     * Appends to any existing units rather than replacing them, and sets unitStr to an empty
     * string; a null argument throws from addAll.
     */
    public void setUnits(List<Unit> units) {
        addUnit(units);
    }

    public void setWidth(int width) {
        this.width = width;
    }


    /**
     * Leaves out isContinuity; printing units calls each Unit's own toString.
     */
    @Override
    public String toString() {
        return "Label{" +
                "name='" + name + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", createData='" + createData + '\'' +
                ", modification='" + modification + '\'' +
                ", picture='" + picture + '\'' +
                ", count=" + count +
                ", shard=" + shard +
                ", unitStr='" + unitStr + '\'' +
                ", gap=" + gap +
                ", paperDirection=" + paperDirection +
                ", units=" + units +
                ", consumable='" + consumable + '\'' +
                ", borderPath='" + borderPath + '\'' +
                ", tmpPath='" + tmpPath + '\'' +
                '}';
    }
}
