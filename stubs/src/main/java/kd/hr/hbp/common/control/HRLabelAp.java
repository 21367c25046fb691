// Stand-in for the platform class kd.hr.hbp.common.control.HRLabelAp: a fluent builder of label control metadata.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;

public class HRLabelAp {

    public static class Builder {

        private final String key;
        private String name;
        private Integer grow;
        private Integer shrink;
        private LocaleString width;
        private Integer fontSize;
        private String foreColor;
        private String backColor;
        private String marginBottom;
        private Boolean clickable;
        private Boolean autoTextWrap;

        public Builder(String key) {
            this.key = key;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setGrow(int grow) {
            this.grow = grow;
            return this;
        }

        public Builder setShrink(int shrink) {
            this.shrink = shrink;
            return this;
        }

        public Builder setWidth(LocaleString width) {
            this.width = width;
            return this;
        }

        public Builder setFontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public Builder setForeColor(String foreColor) {
            this.foreColor = foreColor;
            return this;
        }

        public Builder setBackColor(String backColor) {
            this.backColor = backColor;
            return this;
        }

        public Builder setMarginBottom(String marginBottom) {
            this.marginBottom = marginBottom;
            return this;
        }

        public Builder setClickable(boolean clickable) {
            this.clickable = clickable;
            return this;
        }

        public Builder setAutoTextWrap(boolean autoTextWrap) {
            this.autoTextWrap = autoTextWrap;
            return this;
        }

        public LabelAp build() {
            LabelAp ap = new LabelAp();
            ap.setKey(key);
            if (name != null) {
                ap.setName(new LocaleString(name));
            }
            if (grow != null) {
                ap.setGrow(grow);
            }
            if (shrink != null) {
                ap.setShrink(shrink);
            }
            ap.setWidth(width);
            if (fontSize != null) {
                ap.setFontSize(fontSize);
            }
            ap.setForeColor(foreColor);
            ap.setBackColor(backColor);
            ap.setMarginBottom(marginBottom);
            if (clickable != null) {
                ap.setClickable(clickable);
            }
            if (autoTextWrap != null) {
                ap.setAutoTextWrap(autoTextWrap);
            }
            return ap;
        }
    }
}
