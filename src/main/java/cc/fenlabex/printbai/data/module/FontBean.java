/*
 * Room entity for the fonts table, keyed by font name, recording a font's thumbnail image and
 * link, description, type, local file path and display image. The @Ignore fields are never stored;
 * they carry download progress, failure and pause state and a list position while the app runs.
 * The nested Builder gathers the stored values through chained setters and copies them into a new
 * FontBean in its build method, leaving the @Ignore fields at their defaults.
 */
package cc.fenlabex.printbai.data.module;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * <pre>
 *     desc   : 字体信息类
 * </pre>
 */

@Entity(tableName = "fonts")
public class FontBean {
    /**
     * 字体名称
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "fontName")
    private String fontName;

    /**
     * 字体缩略图
     */
    @ColumnInfo(name = "totalFontImg")
    private String totalFontImg;
    /**
     * 字体缩略图外链
     */
    @ColumnInfo(name = "totalFontUrl")
    private String totalFontUrl;

    /**
     * 字体描述
     */
    @ColumnInfo(name = "fontRemark")
    private String fontRemark;

    /**
     * 字体类型
     */
    @ColumnInfo(name = "fontType")
    private int fontType;

    /**
     * 字体文件本地完整路径
     */
    @ColumnInfo(name = "fontPath")
    private String fontPath;

    /**
     * 字体对应展示图路径
     */
    @ColumnInfo(name = "fontImg")
    private String fontImg;
    /**
     * 下载进度
     */
    @Ignore
    private int progress = -1;

    /**
     * 是否下载失败
     */
    @Ignore
    private boolean downloadFaild;
    /**
     * 适配器索引
     */
    @Ignore
    private int position;

    @Ignore
    private boolean isPause;

    public void build(){

    }



    public String getFontImg() {
        return fontImg;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontPath() {
        return fontPath;
    }

    public String getFontRemark() {
        return fontRemark;
    }

    public int getFontType() {
        return fontType;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Starts at -1 from the field initializer, which keeps "not started" apart from 0.
     */
    public int getProgress() {
        return progress;
    }

    public String getTotalFontImg() {
        return totalFontImg;
    }

    public String getTotalFontUrl() {
        return totalFontUrl;
    }



    public boolean isDownloadFaild() {
        return downloadFaild;
    }

    public boolean isPause() {
        return isPause;
    }

    public void setDownloadFaild(boolean downloadFaild) {
        this.downloadFaild = downloadFaild;
    }

    public void setFontImg(String fontImg) {
        this.fontImg = fontImg;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public void setFontRemark(String fontRemark) {
        this.fontRemark = fontRemark;
    }

    public void setFontType(int fontType) {
        this.fontType = fontType;
    }

    public void setPause(boolean pause) {
        isPause = pause;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTotalFontImg(String totalFontImg) {
        this.totalFontImg = totalFontImg;
    }

    public void setTotalFontUrl(String totalFontUrl) {
        this.totalFontUrl = totalFontUrl;
    }


    /**
     * Includes progress, downloadFaild and position, but not isPause.
     */
    @Override
    public String toString() {
        return "FontBean{" +
                "fontName='" + fontName + '\'' +
                ", totalFontImg='" + totalFontImg + '\'' +
                ", totalFontUrl='" + totalFontUrl + '\'' +
                ", fontRemark='" + fontRemark + '\'' +
                ", fontType=" + fontType +
                ", fontPath='" + fontPath + '\'' +
                ", fontImg='" + fontImg + '\'' +
                ", progress=" + progress +
                ", downloadFaild=" + downloadFaild +
                ", position=" + position +
                '}';
    }

    /**
     * Calling build more than once gives separate FontBean objects with the same values, so later
     * builder changes do not reach beans already built.
     */
    public static class Builder{
        private String fontName;
        private String totalFontImg;
        private String totalFontUrl;
        private String fontRemark;
        private int fontType;
        private String fontPath;
        private String fontImg;

        /**
         * Copies all seven stored fields; progress stays -1, the flags stay false and position
         * stays 0. A null fontName passes through unchanged.
         */
        public FontBean build(){
            FontBean bean = new FontBean();
            bean.setFontName(fontName);
            bean.setFontPath(fontPath);
            bean.setFontImg(fontImg);
            bean.setFontType(fontType);
            bean.setFontRemark(fontRemark);
            bean.setTotalFontUrl(totalFontUrl);
            bean.setTotalFontImg(totalFontImg);
            return bean;
        }

        /**
         * Each getter returns what was last set, or null or 0 if nothing was set.
         */
        public String getFontImg() {
            return fontImg;
        }

        public String getFontName() {
            return fontName;
        }

        public String getFontPath() {
            return fontPath;
        }

        public String getFontRemark() {
            return fontRemark;
        }

        public int getFontType() {
            return fontType;
        }

        public String getTotalFontImg() {
            return totalFontImg;
        }

        public String getTotalFontUrl() {
            return totalFontUrl;
        }

        /**
         * Each setter returns this Builder so calls chain, as in new
         * Builder().setFontName(n).setFontType(1).build().
         */
        public Builder setFontImg(String fontImg) {
            this.fontImg = fontImg;
            return this;
        }

        public Builder setFontName(String fontName) {
            this.fontName = fontName;
            return this;
        }

        public Builder setFontPath(String fontPath) {
            this.fontPath = fontPath;
            return this;
        }

        public Builder setFontRemark(String fontRemark) {
            this.fontRemark = fontRemark;
            return this;
        }

        public Builder setFontType(int fontType) {
            this.fontType = fontType;
            return this;
        }

        public Builder setTotalFontImg(String totalFontImg) {
            this.totalFontImg = totalFontImg;
            return this;
        }

        public Builder setTotalFontUrl(String totalFontUrl) {
            this.totalFontUrl = totalFontUrl;
            return this;
        }

    }
}
