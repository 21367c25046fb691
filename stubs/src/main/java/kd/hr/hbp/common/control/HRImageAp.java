// Stand-in for the platform class kd.hr.hbp.common.control.HRImageAp: a fluent builder of image control metadata.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.ImageAp;

public class HRImageAp {

    public static class Builder {

        private final String key;
        private String id;
        private String imageKey;
        private Integer grow;
        private Integer shrink;
        private String width;
        private String height;
        private String radius;
        private String marginTop;
        private String marginBottom;

        public Builder(String key) {
            this.key = key;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setImageKey(String imageKey) {
            this.imageKey = imageKey;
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

        public Builder setWidth(String width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(String height) {
            this.height = height;
            return this;
        }

        public Builder setRadius(String radius) {
            this.radius = radius;
            return this;
        }

        public Builder setMarginTop(String marginTop) {
            this.marginTop = marginTop;
            return this;
        }

        public Builder setMarginBottom(String marginBottom) {
            this.marginBottom = marginBottom;
            return this;
        }

        public ImageAp build() {
            ImageAp ap = new ImageAp();
            ap.setKey(key);
            ap.setId(id);
            ap.setImageKey(imageKey);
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
            ap.setRadius(radius);
            ap.setMarginTop(marginTop);
            ap.setMarginBottom(marginBottom);
            return ap;
        }
    }
}
