// Stand-in implementation of the platform interface kd.bos.form.IFormView: keeps what it is asked to show so a run can read it back.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Each call is recorded instead of acted on. invokeOperation only logs the operation key and runs
 * nothing, unlike the platform view. showConfirm logs the message and never answers the listener.
 * showForm only keeps the parameter, and sendFormAction does nothing. Every getPageCache call
 * returns a new handle over the same map, so a value put through one handle is read through the
 * next.
 */
public class SimpleFormView implements IFormView {
    private final IDataModel model;
    private final FormShowParameter formShowParameter;
    private IFormView parentView;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String> confirmations = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public SimpleFormView(IDataModel model, FormShowParameter formShowParameter) {
        this.model = model;
        this.formShowParameter = formShowParameter == null ? new FormShowParameter() : formShowParameter;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getConfirmations() {
        return confirmations;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Adds a control of the form's layout, as the platform does when it builds the view. */
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public String get(String key) {
                return pageCache.get(key);
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public void invokeOperation(String operateKey, OperateOption option) {
        invokedOperations.add(operateKey);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String key : keys) {
            visible.put(key, isVisible);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        confirmations.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }
}
