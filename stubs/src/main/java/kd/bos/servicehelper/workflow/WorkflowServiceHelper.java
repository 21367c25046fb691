// Stand-in for the platform class kd.bos.servicehelper.workflow.WorkflowServiceHelper: process instances are rows of wf_processinstance (businesskey = the bill id); abandoning one marks it; node settings are defaults.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WorkflowServiceHelper {
    private static final HRBaseServiceHelper INSTANCES = new HRBaseServiceHelper("wf_processinstance");

    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        DynamicObject instance = INSTANCES.queryOne("id", new QFilter("businesskey", "=", businessKey).toArray());
        return instance == null ? null : instance.getLong("id");
    }

    public static void abandon(Long processInstanceId) {
        DynamicObject instance = INSTANCES.queryOne(processInstanceId);
        instance.set("abandoned", Boolean.TRUE);
        INSTANCES.updateOne(instance);
    }

    public Object getNodeProp(Long processInstanceId, String nodeId, String propName) {
        return new BillSetting();
    }
}
