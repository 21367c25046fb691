/*
 * Decides whether a part-time batch bill may have its approval process ended, going by the bill's
 * status string and, for status "C", by each entry's part-time status. Refused cases show an error
 * notification on the given view. Allowed cases open a modal confirmation form whose close
 * callback is registered on the calling plugin under the key "hdm_batchparttime", so that plugin
 * receives the outcome once the form closes.
 */
package kd.hr.hdm.business.domain.parttime.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *批量兼职业务服务
 * 
 */
public class BatchParttimeServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(BatchParttimeServiceHelper.class);

    /**
     * 终止之前校验单据状态
     */
    public static void terminateValidate(AbstractFormPlugin plugin, DynamicObject dataEntity, IFormView view){
        // A null status would make the String switch throw NullPointerException, and a status not
        // listed in any case ends the method without any notification or form.
        String billstatus = dataEntity.getString("billstatus");
        switch (billstatus) {
            case "A":
                //单据状态暂存
                view.showErrorNotification(ResManager.loadKDString("检测到当前单据状态为“暂存”，无需终止流程。",
                        "BatchParttimeServiceHelper_1", "hr-hdm-business",
                        new Object[0]));
                break;
            case "E":
                //单据状态审批不通过
                view.showErrorNotification(ResManager.loadKDString("检测到当前单据状态为“审批不通过”，不可终止流程。",
                        "BatchParttimeServiceHelper_2", "hr-hdm-business",
                        new Object[0]));
                break;
            case "F":
                //单据状态已废弃
                view.showErrorNotification(ResManager.loadKDString("检测到当前单据状态为“已废弃”，不可终止流程。",
                        "BatchParttimeServiceHelper_3", "hr-hdm-business",
                        new Object[0]));
                break;
            case "B":
            case "D":
            case "G":
                // These three statuses open the confirmation directly, without looking at the
                // entries.
                showTerminateConfirm(plugin,view,dataEntity.getLong("id"));
                break;

            case "C":
                //单据审批通过时，只要有一条分录的兼职流程状态为“0”即可终止
                DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
                // Stays true unless an entry with part-time status "0" exists. An empty entry
                // collection therefore leads to the error, and entries with statuses "1" then "0"
                // open the form on the second entry.
                boolean flag = true;
                for (DynamicObject dy : dynamicObjectCollection) {
                    String parttimestatus = dy.getString("parttimestatus");

                    if ("0".equals(parttimestatus)) {
                        showTerminateConfirm(plugin, view, dataEntity.getLong("id"));
                        flag = false;
                        // Leaving the loop here makes sure the form opens only once, even when
                        // several entries have status "0".
                        break;
                    }
                }
                if (flag){
                    //单据审批通过,所有的兼职人员都已兼职或者为已经有终止兼职单据
                    view.showErrorNotification(ResManager.loadKDString("检测到当前单据状态为“审批通过”，且兼职人员的兼职流程状态均为“已兼职”或“兼职流程终止”，不可终止流程。",
                            "BatchParttimeServiceHelper_5", "hr-hdm-business",
                            new Object[0]));
                }
                break;
        }
    }

    /**
     * 打开终止流程表单
     */
    private static void showTerminateConfirm(AbstractFormPlugin plugin,IFormView view,long billId){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hdm_batchparttermconfirm");
        showParameter.setCaption(ResManager.loadKDString("终止流程", "BatchParttimeServiceHelper_0", "hr-hdm-business",
                new Object[0]));
        // The confirmation form reads the bill id from the custom parameter "id".
        showParameter.setCustomParam("id", billId);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "hdm_batchparttime"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

}
