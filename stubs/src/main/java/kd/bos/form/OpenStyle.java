// Stand-in for the platform class kd.bos.form.OpenStyle: how a form is to be opened.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
