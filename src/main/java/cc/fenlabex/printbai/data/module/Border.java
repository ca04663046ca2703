/*
 * Describes a border as a parent string, a map of images keyed by integer, and a selected type and
 * index. Each ImagesBean pairs an image URL and its size with an optional in-memory Bitmap and a
 * flipping flag. All members are plain getters and setters with no checks. toString prints parent
 * and images but not the two selection values.
 */
package cc.fenlabex.printbai.data.module;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * <pre>
 *     desc   :边框
 * </pre>
 */

public class Border {

    /**
     * Printed under the key name in toString.
     */
    private String parent;
    /**
     * Null until set; the same map object is stored and returned, so edits made through either
     * side are shared. HashMap allows one null key and keeps no order.
     */
    private HashMap<Integer, ImagesBean> images;
    /**
     * Both selection values default to 0, and nothing ties selectedIndex to a key that actually
     * exists in images.
     */
    private int selectedType;
    private int selectedIndex;

    public HashMap<Integer, ImagesBean> getImages() {
        return images;
    }

    public String getParent() {
        return parent;
    }

    public void setImages(HashMap<Integer, ImagesBean> images) {
        this.images = images;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getSelectedType() {
        return selectedType;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setSelectedType(int selectedType) {
        this.selectedType = selectedType;
    }

    @Override
    public String toString() {
        return "Border{" +
                "name='" + parent + '\'' +
                ", images=" + images +
                '}';
    }

    public static class ImagesBean {

        private int imgType;
        private String imgUrl;
        /**
         * Width and height are set independently of the Bitmap; nothing keeps them in step with
         * its real pixel size.
         */
        private int width;
        private int height;
        /**
         * Holds a reference to a decoded Bitmap alongside its URL; toString prints the Bitmap's
         * own string form, not its pixels.
         */
        private Bitmap bitmap;
        private boolean flipping;

        public int getImgType() {
            return imgType;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public boolean isFlipping() {
            return flipping;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setFlipping(boolean flipping) {
            this.flipping = flipping;
        }

        public void setImgType(int imgType) {
            this.imgType = imgType;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public String toString() {
            return "ImagesBean{" +
                    "imgType=" + imgType +
                    ", imgUrl='" + imgUrl + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    ", bitmap=" +bitmap+
                    '}';
        }
    }


}
