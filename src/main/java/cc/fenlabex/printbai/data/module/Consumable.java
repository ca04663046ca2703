package cc.fenlabex.printbai.data.module;

import java.util.List;

/**
 * The paper list of assets consumables/&lt;lang&gt;_consumable.json: one LabelBean per paper size,
 * each with the consumables (colours or preview images) offered in that size.
 */
public class Consumable {

    private List<LabelBean> label;

    public List<LabelBean> getLabel() {
        return label;
    }

    public static class LabelBean {

        private String size;
        private int width;
        private int length;
        private boolean continuity;
        private List<ConsumablesBean> consumables;

        public String getSize() {
            return size;
        }

        public int getWidth() {
            return width;
        }

        public int getLength() {
            return length;
        }

        public boolean isContinuity() {
            return continuity;
        }

        public List<ConsumablesBean> getConsumables() {
            return consumables;
        }

        @Override
        public String toString() {
            return "LabelBean{" +
                    "size='" + size + '\'' +
                    ", width=" + width +
                    ", length=" + length +
                    ", continuity=" + continuity +
                    ", consumables=" + (consumables == null ? 0 : consumables.size()) +
                    '}';
        }

        /**
         * color is a hex colour, or empty when preview names an asset image to show instead.
         */
        public static class ConsumablesBean {

            private String name;
            private String color;
            private String preview;
            private String imgUrl;

            public String getName() {
                return name;
            }

            public String getColor() {
                return color;
            }

            public String getPreview() {
                return preview;
            }

            public String getImgUrl() {
                return imgUrl;
            }
        }
    }
}
