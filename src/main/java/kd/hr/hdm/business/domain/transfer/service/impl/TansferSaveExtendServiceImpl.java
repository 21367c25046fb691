/*
 * Runs the company check for the chosen transfer action when a bill is saved; when the check
 * fails, acompany is adjusted for four specific action ids before the failed result is returned.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hdm.business.domain.transfer.service.ITransferPropertyChangeValidatorService;
import kd.sdk.hr.hdm.business.transfer.ITransferSaveService;

/**
 * 调动保存校验扩展
 */
public class TansferSaveExtendServiceImpl implements ITransferSaveService {

    /**
     * 调动异动类型保存校验扩展
     */
    @Override
    public boolean affactionSaveValidate(DynamicObject oldTransferBill, IDataModel model, IFormView view) {
        //获取调动异动
        Object affaction = model.getValue("affaction");
        DynamicObject value = (DynamicObject)affaction;
        // affaction must already be set, because the value is cast and read without a null test.
        long affactionId = value.getLong("id");
        boolean result = ITransferPropertyChangeValidatorService.getInstance()
                .isCompanyRemained("bcompany", "acompany", affactionId).apply(view, model, 0);
        if(!result){
            if(1050L == affactionId || 201050L == affactionId){
                //若为内部异动
                model.setValue("acompany", model.getValue("bcompany"));
            }else if (1060L == affactionId || 201060L == affactionId){
                //若为跨界异动
                model.setValue("acompany", null);
            }
        }
        // The adjustment does not change the outcome: the check result computed before it is
        // returned.
        return result;
    }
}
