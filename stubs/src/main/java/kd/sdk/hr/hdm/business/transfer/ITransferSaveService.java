// Stand-in for the platform class kd.sdk.hr.hdm.business.transfer.ITransferSaveService: extension point checked when a transfer bill is saved.
package kd.sdk.hr.hdm.business.transfer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public interface ITransferSaveService {

    boolean affactionSaveValidate(DynamicObject oldTransferBill, IDataModel model, IFormView view);
}
