// Stand-in for the platform class kd.bos.workflow.bpmn.model.BillSetting: a workflow node's bill setting (field changes not allowed by default).
package kd.bos.workflow.bpmn.model;

public class BillSetting {
    private boolean fieldModified;

    public boolean isFieldModified() {
        return fieldModified;
    }
}
