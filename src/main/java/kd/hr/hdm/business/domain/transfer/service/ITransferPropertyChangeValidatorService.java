/*
 * Field-change checks for the transfer form: each factory method binds its arguments and returns
 * an HdmFunction, which is applied later to the view, the model and a row index to yield a
 * Boolean. All of them take the affaction id, and the company check also takes the source and
 * target company field keys.
 */
package kd.hr.hdm.business.domain.transfer.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 调动单字段变更校验
 */
public interface ITransferPropertyChangeValidatorService {

    static ITransferPropertyChangeValidatorService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferPropertyChangeValidatorService.class);
    }

    /**
     * 调出、调入公司是否符合调动类型
     */
    HdmFunction<IFormView, IDataModel, Integer, Boolean> isCompanyRemained(String keyComSource, String keyComTarget, long affActionId);

    /**
     * 公司内调动时岗位不能与原岗位相同
     */
    HdmFunction<IFormView, IDataModel, Integer, Boolean> validatePosition(long affActionId);

    /**
     * 公司内调动时标准岗位不能与原标准岗位相同
     */
    HdmFunction<IFormView, IDataModel, Integer, Boolean> validateStPosition(long affActionId);

    /**
     * 公司内调动时职位不能与原职位相同
     */
    HdmFunction<IFormView, IDataModel, Integer, Boolean> validateJob(long affActionId);
}
