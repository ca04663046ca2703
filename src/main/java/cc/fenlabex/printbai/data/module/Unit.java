/*
 * Holds the settings of one element: a type and name, a position and size as floats, a rotation
 * and per-axis scale, and many drawing, text and data options, plus an optional Excel object and
 * several flags. Every member is a field with a plain getter and setter that stores the value as
 * given, with no range checks. A new Unit therefore holds zeros, false and nulls until it is set.
 * toString joins most fields into one string for logging.
 */
package cc.fenlabex.printbai.data.module;

public class Unit {

    /**
     * Holds an Excel object, separate from the isExcel flag below; the two are set through
     * overloads of the same setter name.
     */
    private Excel excel;
    /**
     * Stored as a float, so a fractional rotation such as 12.5 is kept exactly as passed; no
     * reduction to a range such as 0 to 360 happens here.
     */
    private float degree;
    private float scaleX;
    private float scaleY;
    private int narrow;
    private int wide;
    private int lineWidth;
    private boolean isDottedLine;
    private boolean isFill;
    private int gravity;
    private int layoutGravity;
    private String font;
    private boolean bold;
    private boolean tilt;
    private boolean underline;
    private boolean deleteLine;
    /**
     * Text size is a float and is not clamped, so zero or negative values pass through unchanged.
     */
    private float textSize;
    private boolean auto;
    private int spacing;
    /**
     * These indexes are plain ints that nothing here bounds, so a caller must check them against
     * whatever list they index.
     */
    private int selectDateIndex;
    private int selectTimeIndex;
    /**
     * Kept as a String rather than a number, so any arithmetic on it is left to callers.
     */
    private String increment;
    private int cursor;

    /**
     * The type string is stored and returned verbatim and is never compared inside this class; it
     * is null if never set.
     */
    private String type;
    private String name;
    /**
     * Position and size are floats with no checks, so negative or zero width and height are
     * accepted as given.
     */
    private float x;
    private float y;
    private float width;
    private float height;
    private String content;

    private int radius;
    private String data;

    /**
     * These primitive flags carry an is prefix, so their accessors are isExcel and isSerialNumber
     * while their setters drop the prefix, following the usual JavaBean boolean naming.
     */
    private boolean isExcel;
    private boolean isSerialNumber;

    private boolean reverse;

    private int thresholdValue;

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    private int imageShowType;

    private int errorLevel;

    public int getThresholdValue() {
        return thresholdValue;
    }

    public void setThresholdValue(int thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    public int getImageShowType() {
        return imageShowType;
    }

    public void setImageShowType(int imageShowType) {
        this.imageShowType = imageShowType;
    }

    public boolean isSerialNumber() {
        return isSerialNumber;
    }

    public void setSerialNumber(boolean serialNumber) {
        isSerialNumber = serialNumber;
    }

    public Excel getExcel() {
        return excel;
    }

    /**
     * Overload taking an Excel object; a call such as setExcel(null) resolves here, because null
     * cannot convert to the primitive boolean of the other overload.
     */
    public void setExcel(Excel excel) {
        this.excel = excel;
    }

    public boolean isExcel() {
        return isExcel;
    }

    /**
     * Overload that sets only the isExcel flag and leaves the excel object alone, so the two are
     * independent; for example, isExcel can be true while excel is still null.
     */
    public void setExcel(boolean excel) {
        isExcel = excel;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getIncrement() {
        return increment;
    }

    public void setIncrement(String increment) {
        this.increment = increment;
    }

    public int getSelectDateIndex() {
        return selectDateIndex;
    }

    public void setSelectDateIndex(int selectDateIndex) {
        this.selectDateIndex = selectDateIndex;
    }

    public int getSelectTimeIndex() {
        return selectTimeIndex;
    }

    public void setSelectTimeIndex(int selectTimeIndex) {
        this.selectTimeIndex = selectTimeIndex;
    }

    public int getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(int errorLevel) {
        this.errorLevel = errorLevel;
    }

    public float getDegree() {
        return degree;
    }

    public void setDegree(float degree) {
        this.degree = degree;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public int getNarrow() {
        return narrow;
    }

    public void setNarrow(int narrow) {
        this.narrow = narrow;
    }

    public int getWide() {
        return wide;
    }

    public void setWide(int wide) {
        this.wide = wide;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public boolean isDottedLine() {
        return isDottedLine;
    }

    public void setDottedLine(boolean dottedLine) {
        isDottedLine = dottedLine;
    }

    public boolean isFill() {
        return isFill;
    }

    public void setFill(boolean fill) {
        isFill = fill;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getLayoutGravity() {
        return layoutGravity;
    }

    public void setLayoutGravity(int layoutGravity) {
        this.layoutGravity = layoutGravity;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isTilt() {
        return tilt;
    }

    public void setTilt(boolean tilt) {
        this.tilt = tilt;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isDeleteLine() {
        return deleteLine;
    }

    public void setDeleteLine(boolean deleteLine) {
        this.deleteLine = deleteLine;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Builds a debug string by concatenation, so null fields print as the text null and excel is
     * rendered through its own toString; the increment and cursor fields are not included.
     */
    @Override
    public String toString() {
        return "Unit{" +
                "type='" + type + '\'' +
                ", name='" + name +
                "" + x + "" + y +
                ", width=" + width +
                ", height=" + height +
                ", content='" + content + '\'' +
                ", degree=" + degree +
                ", scaleX=" + scaleX +
                ", scaleY=" + scaleY +
                ", narrow=" + narrow +
                ", wide=" + wide +
                ", lineWidth=" + lineWidth +
                ", isDottedLine=" + isDottedLine +
                ", isFill=" + isFill +
                ", gravity=" + gravity +
                ", layoutGravity=" + layoutGravity +
                ", font='" + font + '\'' +
                ", bold=" + bold +
                ", tilt=" + tilt +
                ", underline=" + underline +
                ", deleteLine=" + deleteLine +
                ", textSize=" + textSize +
                ", auto=" + auto +
                ", spacing=" + spacing +
                ", selectDateIndex=" + selectDateIndex +
                ", selectTimeIndex=" + selectTimeIndex +
                ", errorLevel=" + errorLevel +
                ", radius=" + radius +
                ", data='" + data + '\'' +
                ", isExcel=" + isExcel +
                ", isSerialNumber=" + isSerialNumber +
                ", excel=" + excel +
                ", thresholdValue=" + thresholdValue +
                ", imageShowType=" + imageShowType +
                ", reverse=" + reverse +
                '}';
    }
}
