// Stand-in for the platform class kd.bos.form.field.FieldEdit: a field editor that keeps the text set on it.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String text;

    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
    }
}
