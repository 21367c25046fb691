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

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public int getGrow() { return grow; }
    public void setGrow(int grow) { this.grow = grow; }
    public int getShrink() { return shrink; }
    public void setShrink(int shrink) { this.shrink = shrink; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    public LocaleString getHeight() { return height; }
    public void setHeight(LocaleString height) { this.height = height; }
    public String getBackColor() { return backColor; }
    public void setBackColor(String backColor) { this.backColor = backColor; }
    public String getForeColor() { return foreColor; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    public String getRadius() { return radius; }
    public void setRadius(String radius) { this.radius = radius; }
    public String getMarginLeft() { return marginLeft; }
    public void setMarginLeft(String marginLeft) { this.marginLeft = marginLeft; }
    public String getMarginTop() { return marginTop; }
    public void setMarginTop(String marginTop) { this.marginTop = marginTop; }
    public String getMarginBottom() { return marginBottom; }
    public void setMarginBottom(String marginBottom) { this.marginBottom = marginBottom; }
    public String getPaddingLeft() { return paddingLeft; }
    public void setPaddingLeft(String paddingLeft) { this.paddingLeft = paddingLeft; }
}
