// Stand-in for the platform class kd.bos.metadata.form.ControlAp: layout metadata of one control; holds what is set on it.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    private String key;
    private String id;
    private LocaleString name;
    private int grow;
    private int shrink;
    private LocaleString width;
    private LocaleString height;
    private String backColor;
    private String foreColor;
    private String radius;
    private String marginLeft;
    private String marginTop;
    private String marginBottom;
    private String paddingLeft;

    public void setKey(String key) { this.key = key; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public void setGrow(int grow) { this.grow = grow; }
    public void setShrink(int shrink) { this.shrink = shrink; }
    public void setWidth(LocaleString width) { this.width = width; }
    public void setHeight(LocaleString height) { this.height = height; }
    public void setBackColor(String backColor) { this.backColor = backColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    public void setRadius(String radius) { this.radius = radius; }
    public void setMarginLeft(String marginLeft) { this.marginLeft = marginLeft; }
    public void setMarginTop(String marginTop) { this.marginTop = marginTop; }
    public void setMarginBottom(String marginBottom) { this.marginBottom = marginBottom; }
    public void setPaddingLeft(String paddingLeft) { this.paddingLeft = paddingLeft; }
}
