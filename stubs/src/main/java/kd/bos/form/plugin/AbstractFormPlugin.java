// Stand-in for the platform class kd.bos.form.plugin.AbstractFormPlugin: base of form plug-ins, bound to one view.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
