// Stand-in for the platform class kd.bos.servicehelper.workflow.WorkflowServiceHelper: no bill has a process instance; node settings are defaults.
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.bpmn.model.BillSetting;

public class WorkflowServiceHelper {
    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        return null;
    }

    public static void abandon(Long processInstanceId) {
    }

    public Object getNodeProp(Long processInstanceId, String nodeId, String propName) {
        return new BillSetting();
    }
}
