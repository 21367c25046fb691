/*
 * Builds field-change validators for a transfer form. Each public method returns an HdmFunction
 * that takes the view, the model and a row index. The function compares paired a- and b-prefixed
 * fields read from the model. When a rule fails, it clears or resets fields, shows an error
 * notification and returns false. The index argument is not read by any returned function. The
 * three position checks share isInnerTransfer, which reads the action and company ids from the
 * data entity, and they pass any bill it rejects; isCompanyRemained instead decides from the
 * affActionId the caller passes in.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.transfer.service.HdmFunction;
import kd.hr.hdm.business.domain.transfer.service.ITransferPropertyChangeValidatorService;

public class TransferPropertyChangeValidatorServiceImpl implements ITransferPropertyChangeValidatorService {


/**
    * 判断调出调入公司校验
*/
    @Override
    public HdmFunction<IFormView, IDataModel, Integer, Boolean> isCompanyRemained(String keyComSource, String keyComTarget, long affActionId) {
        return (view, model, index) -> {
            boolean result = true;
            DynamicObject comSource = (DynamicObject)model.getValue(keyComSource);
            DynamicObject comTarget = (DynamicObject)model.getValue(keyComTarget);
            // Both companies must be set; if either is null the check passes without touching the
            // model.
            if (null != comSource && null != comTarget) {
                // Equality follows DynamicObject's own equals, applied to the two values the model
                // returns.
                boolean comRemained = Objects.equals(comSource, comTarget);
                // 跨公司调动时调入公司与调出公司相同，清空调入公司
                if (comRemained && (affActionId == 1060L || affActionId == 201060L)) {
                    // The target company is cleared, and then aorg and acompany are cleared too,
                    // so the user has to choose a new department before the rule can pass.
                    model.setValue(keyComTarget, null);
                    view.showErrorNotification(ResManager.loadKDString("跨公司调动时，调入公司应与调出公司不同，请重新选择调入部门。", "TransferPropertyChangeValidatorServiceImpl_1", "hr-hdm-business", new Object[0]));
                    model.setValue("aorg", null);
                    model.setValue("acompany", null);
                    result = false;
                } else if (!comRemained && (1050L == affActionId || 201050L == affActionId)){
                    // 公司内调整时，调入公司应与调出公司相同
                    view.showErrorNotification(ResManager.loadKDString("公司内调动时，调入公司应与调出公司相同，请重新选择调入部门。", "TransferBillPropChangedEdit_3", "hr-hdm-formplugin", new Object[0]));
                    model.setValue("aorg", null);
                    // Resets acompany to the bcompany value so that this rule will pass, and
                    // clears aorg so a department inside that company is chosen again.
                    model.setValue("acompany", model.getValue("bcompany"));
                    result = false;
                }
                // Any other combination passes, including action ids other than the four listed.
                return result;
            } else {
                // 调出或调入公司为空时不校验
                return true;
            }
        };
    }




/**
    * 校验调入岗位
*/

    @Override
    public HdmFunction<IFormView, IDataModel, Integer, Boolean> validatePosition(long affActionId) {
        return (view, model, index) -> {
            DynamicObject dy = model.getDataEntity();
            // Bills that isInnerTransfer rejects skip the check and pass.
            if (!this.isInnerTransfer(dy)) {
                return true;
            }
            boolean result = true;
            Object aPosition = model.getValue("aposition");
            Object bPosition = model.getValue("bposition");
            // A null bposition never counts as the same position, so two empty positions do not
            // trigger the error.
            boolean comRemained = !Objects.isNull(bPosition) && Objects.equals(aPosition, bPosition);
            Object aOrg = model.getValue("aorg");
            Object bOrg = model.getValue("borg");
            // Two null orgs do count as equal here, unlike the position pair.
            boolean orgRemained = Objects.equals(aOrg, bOrg);
            String postPattern = (String)model.getValue("postpattern");
            //岗位异动方式为1且调出调入组织相同时，不可调入相同的岗位
            if(orgRemained && comRemained && HRStringUtils.equals(postPattern, "1")) {
                model.setValue("aposition", null);
                view.showErrorNotification(ResManager.loadKDString("检测到调出和调入岗位相同，请重新选择“调入岗位”。", "TransferPropertyChangeValidatorServiceImpl_2", "hr-hdm-business", new Object[0]));
                result = false;
            }

            return result;

        };
    }




/**
    * 校验调入标准岗位
*/
    @Override
    public HdmFunction<IFormView, IDataModel, Integer, Boolean> validateStPosition(long affActionId) {
        return (view, model, index) -> {
            DynamicObject dy = model.getDataEntity();
            if (!this.isInnerTransfer(dy)) {
                return true;
            }
            boolean result = true;
            Object aStdPosition = model.getValue("astposition");
            Object bStdPosition = model.getValue("bstposition");
            boolean comRemained = !Objects.isNull(bStdPosition) && Objects.equals(aStdPosition, bStdPosition);
            String postPattern = (String)model.getValue("postpattern");
            Object aOrg = model.getValue("aorg");
            Object bOrg = model.getValue("borg");
            boolean orgRemained = Objects.equals(aOrg, bOrg);
            //岗位异动方式为0且调出调入组织相同时，不可调入相同的标准岗位
            if(orgRemained && comRemained && HRStringUtils.equals(postPattern, "0")) {
                model.setValue("astposition", null);
                view.showErrorNotification(ResManager.loadKDString("检测到调出和调入标准岗位相同，请重新选择“调入标准岗位”。", "TransferPropertyChangeValidatorServiceImpl_3", "hr-hdm-business", new Object[0]));
                result = false;
            }

            return result;
        };
    }


/**
    * 校验调入任职职位
*/
    @Override
    public HdmFunction<IFormView, IDataModel, Integer, Boolean> validateJob(long affActionId) {
        return (view, model, index) -> {
            DynamicObject dy = model.getDataEntity();
            if (!this.isInnerTransfer(dy)) {
                return true;
            }
            boolean result = true;
            Object aJob = model.getValue("ajob");
            Object bJob = model.getValue("bjob");
            boolean comRemained = !Objects.isNull(bJob) && Objects.equals(aJob, bJob);
            String postPattern = (String)model.getValue("postpattern");
            String bPostPattern = (String)model.getValue("bpostpattern");
            // Unlike the other two checks, postpattern and bpostpattern must both be "2"; if only
            // one of them is, the job check passes.
            boolean postPatternCompare = HRStringUtils.equals(postPattern, "2") && HRStringUtils.equals(bPostPattern, "2");
            Object aOrg = model.getValue("aorg");
            Object bOrg = model.getValue("borg");
            boolean orgRemained = Objects.equals(aOrg, bOrg);
            //调出调入岗位异动方式均为2且组织相同时，不可调入相同的职位
            if (orgRemained && comRemained && postPatternCompare) {
                model.setValue("ajob", null);
                view.showErrorNotification(ResManager.loadKDString("检测到调出和调入任职职位相同，请重新选择“调入任职职位”。", "TransferPropertyChangeValidatorServiceImpl_4", "hr-hdm-business", new Object[0]));
                result = false;
            }

            return result;



        };
    }


    /**
     * Returns true when the affaction id is 1050 or 201050, the ids the company check treats as
     * moves within one company. With an id of 0 it falls back to comparing acompany and bcompany
     * ids, so equal ids, including both being 0, also count. Any other action id returns false.
     */
    public boolean isInnerTransfer( DynamicObject dy){
             long affActionId=dy.getLong("affaction.id");
             if(affActionId == 1050L || affActionId == 201050L){
                 return true;
             }
             if (affActionId == 0L){
                 long aCompanyId=dy.getLong( "acompany.id");
                 long bCompanyId=dy.getLong("bcompany.id");
                 if (aCompanyId==bCompanyId ){
                     return true;
                 }
             }
             return false;
    }




}
