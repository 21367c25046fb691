// Stand-in for the platform class kd.bos.metadata.form.control.LabelAp: label control metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private int fontSize;
    private String fontWeight;
    private boolean clickable;
    private boolean autoTextWrap;

    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
    public void setFontWeight(String fontWeight) { this.fontWeight = fontWeight; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public void setAutoTextWrap(boolean autoTextWrap) { this.autoTextWrap = autoTextWrap; }
}
