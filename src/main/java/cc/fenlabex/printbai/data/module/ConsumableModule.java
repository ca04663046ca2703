/*
 * Holds one consumable record as eleven String fields named in snake_case, each with a plain
 * getter and setter. Every value, including the width, length, size and gap figures, is kept as
 * text, so no parsing, unit handling or validation happens here, and any field never set is null.
 */
package cc.fenlabex.printbai.data.module;

public class ConsumableModule {

    /**
     * Dimensions are Strings; callers must parse them before doing arithmetic, and a null or
     * non-numeric value will not parse.
     */
    private String width;
    private String paper_code;
    private String length;
    private String consumable;
    private String paper_background;
    private String gap;
    /**
     * The time is stored as raw text with no format check.
     */
    private String add_time;
    private String paper_str;
    private String size;
    /**
     * Both a _str field and a plain field exist for the paper type, and nothing here keeps the two
     * consistent with each other.
     */
    private String paper_type_str;
    private String paper_type;

    public String getWidth() {
        return width;
    }

    public String getPaper_code() {
        return paper_code;
    }

    public String getLength() {
        return length;
    }

    public String getConsumable() {
        return consumable;
    }

    public String getPaper_background() {
        return paper_background;
    }

    public String getGap() {
        return gap;
    }

    public String getAdd_time() {
        return add_time;
    }

    public String getPaper_str() {
        return paper_str;
    }

    public String getSize() {
        return size;
    }

    public String getPaper_type_str() {
        return paper_type_str;
    }

    public String getPaper_type() {
        return paper_type;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setPaper_code(String paper_code) {
        this.paper_code = paper_code;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public void setConsumable(String consumable) {
        this.consumable = consumable;
    }

    public void setPaper_background(String paper_background) {
        this.paper_background = paper_background;
    }

    public void setGap(String gap) {
        this.gap = gap;
    }

    public void setAdd_time(String add_time) {
        this.add_time = add_time;
    }

    public void setPaper_str(String paper_str) {
        this.paper_str = paper_str;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setPaper_type_str(String paper_type_str) {
        this.paper_type_str = paper_type_str;
    }

    public void setPaper_type(String paper_type) {
        this.paper_type = paper_type;
    }
}
