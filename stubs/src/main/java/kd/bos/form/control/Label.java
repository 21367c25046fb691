// Stand-in for the platform class kd.bos.form.control.Label: a text label that keeps its text.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public Label() {
    }

    public Label(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
