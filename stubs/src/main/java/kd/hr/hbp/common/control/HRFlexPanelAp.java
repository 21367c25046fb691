// Stand-in for the platform class kd.hr.hbp.common.control.HRFlexPanelAp: a fluent builder of flex panel layout metadata.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp {

    public static class Builder {

        private final String key;
        private Integer grow;
        private Integer shrink;
        private String width;
        private String height;
        private String justifyContent;
        private String alignItems;
        private String direction;
        private Boolean wrap;
        private String backColor;
        private String radius;
        private String paddingLeft;
        private String marginLeft;

        public Builder(String key) {
            this.key = key;
        }

        public Builder setGrow(int grow) {
            this.grow = grow;
            return this;
        }

        public Builder setShrink(int shrink) {
            this.shrink = shrink;
            return this;
        }

        public Builder setWidth(String width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(String height) {
            this.height = height;
            return this;
        }

        public Builder setJustifyContent(String justifyContent) {
            this.justifyContent = justifyContent;
            return this;
        }

        public Builder setAlignItems(String alignItems) {
            this.alignItems = alignItems;
            return this;
        }

        public Builder setDirection(String direction) {
            this.direction = direction;
            return this;
        }

        public Builder setWrap(boolean wrap) {
            this.wrap = wrap;
            return this;
        }

        public Builder setBackColor(String backColor) {
            this.backColor = backColor;
            return this;
        }

        public Builder setRadius(String radius) {
            this.radius = radius;
            return this;
        }

        public Builder setPaddingLeft(String paddingLeft) {
            this.paddingLeft = paddingLeft;
            return this;
        }

        public Builder setMarginLeft(String marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }

        public FlexPanelAp build() {
            FlexPanelAp ap = new FlexPanelAp();
            ap.setKey(key);
            if (grow != null) {
                ap.setGrow(grow);
            }
            if (shrink != null) {
                ap.setShrink(shrink);
            }
            if (width != null) {
                ap.setWidth(new LocaleString(width));
            }
            if (height != null) {
                ap.setHeight(new LocaleString(height));
            }
            if (wrap != null) {
                ap.setWrap(wrap);
            }
            ap.setJustifyContent(justifyContent);
            ap.setAlignItems(alignItems);
            ap.setDirection(direction);
            ap.setBackColor(backColor);
            ap.setRadius(radius);
            ap.setPaddingLeft(paddingLeft);
            ap.setMarginLeft(marginLeft);
            return ap;
        }
    }
}
