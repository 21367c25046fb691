/*
 * Transfer bill operations resolved through HdmDomainServiceFactory: the submit, unsubmit and
 * reject methods take bill lists and answer a String, while the two termination methods take one
 * id plus the form's data model and answer a Boolean and String pair in a Tuple.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 调动单操作服务：提交、撤销、驳回、终止
 */
public interface ITransferOperationService {

    static ITransferOperationService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferOperationService.class);
    }

    String submit(List<DynamicObject> dynamicObjects);

    String submitApply(List<DynamicObject> dynamicObjects);

    String submitEffect(List<DynamicObject> dynamicObjects);

    String uncommitTransfer(List<DynamicObject> billDys);

    String rejectToSubmitTransfer(List<DynamicObject> billDys);

    Tuple<Boolean, String> handleTermination(Long id, IDataModel dataModel);

    Tuple<Boolean, String> batchHandleTermination(Long id, IDataModel dataModel);
}
