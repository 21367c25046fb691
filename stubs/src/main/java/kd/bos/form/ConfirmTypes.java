// Stand-in for the platform enum kd.bos.form.ConfirmTypes: kinds of confirmation dialog.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
