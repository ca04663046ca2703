/*
 * Holds one group of online templates: a name, a secondary name and an image URL for the group,
 * plus a list of TemplatesBean entries. Each entry carries its own URLs, size, creation time,
 * title and content as strings. Both classes are plain holders with no validation, so every field
 * starts as null until its setter runs.
 */
package cc.fenlabex.printbai.data.module;

import java.util.List;

public class OnlineTemplate {

    private String name;
    private String subName;
    private String imgUrl;
    /**
     * The list is stored and returned as the same reference, so a caller that edits the list from
     * getTemplates changes this object's contents; it stays null until setTemplates is called.
     */
    private List<TemplatesBean> templates;

    public String getName() {
        return name;
    }

    public String getSubName() {
        return subName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public List<TemplatesBean> getTemplates() {
        return templates;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setTemplates(List<TemplatesBean> templates) {
        this.templates = templates;
    }

    /**
     * Declared as a non-static inner class, so each TemplatesBean is bound to an enclosing
     * OnlineTemplate and is created in code as outer.new TemplatesBean().
     */
    public class TemplatesBean {

        private String imgUrl;
        private String zipUrl;
        private String tmpUrl;
        /**
         * Size and creation time are kept as text with no parsing here, so any numeric or date
         * handling is left to the caller.
         */
        private String fileSize;
        private String createTime;
        private String title;
        private String pngUrl;
        private String content;

        public String getImgUrl() {
            return imgUrl;
        }

        public String getZipUrl() {
            return zipUrl;
        }

        public String getTmpUrl() {
            return tmpUrl;
        }

        public String getFileSize() {
            return fileSize;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getTitle() {
            return title;
        }

        public String getPngUrl() {
            return pngUrl;
        }

        public String getContent() {
            return content;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public void setZipUrl(String zipUrl) {
            this.zipUrl = zipUrl;
        }

        public void setTmpUrl(String tmpUrl) {
            this.tmpUrl = tmpUrl;
        }

        public void setFileSize(String fileSize) {
            this.fileSize = fileSize;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setPngUrl(String pngUrl) {
            this.pngUrl = pngUrl;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
