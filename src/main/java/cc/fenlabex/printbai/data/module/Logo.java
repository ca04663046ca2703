/*
 * Holds an image record with an int id, creation and modification text, a data string, a print
 * count and a local path, exposed through plain getters and setters with no checks. Nothing in the
 * class carries a Room @Entity annotation; the only Room mark is the @Ignore on the no-argument
 * constructor.
 */
package cc.fenlabex.printbai.data.module;

import androidx.room.Ignore;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * <pre>
 *     desc   : 图片模型
 * </pre>
 */

public class Logo {
    private int id;
    private String createData;
    private String modification;
    private String logoData;
    private int count;
    private String logoPath;

    @Ignore
    public Logo(){}

    /**
     * Sets only the creation text and path; id and count stay 0 until their setters are called.
     */
    public Logo(String createData, String logoPath) {
        this.createData = createData;
        this.logoPath = logoPath;
    }

    private String objectToString(List<Unit> units) {
        return new Gson().toJson(units);
    }

    private List<Unit> stringToObject(String unit) {
        return new Gson().fromJson(unit, new TypeToken<List<Unit>>() {
        }.getType());
    }

    public int getCount() {
        return count;
    }

    public String getCreateData() {
        return createData;
    }

    public int getId() {
        return id;
    }

    public String getLogoData() {
        return logoData;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getModification() {
        return modification;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCreateData(String createData) {
        this.createData = createData;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLogoData(String logoData) {
        this.logoData = logoData;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public void setModification(String modification) {
        this.modification = modification;
    }

    /**
     * Leaves out id and logoData.
     */
    @Override
    public String toString() {
        return "Label{" +
                ", createData='" + createData + '\'' +
                ", modification='" + modification + '\'' +
                ", logoPath='" + logoPath + '\'' +
                ", count=" + count +
                '\'' +
                '}';
    }
}
