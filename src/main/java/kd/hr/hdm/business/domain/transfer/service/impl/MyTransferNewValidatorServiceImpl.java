/*
 * Guards the self-service transfer flow with two checks. The first checks that the current user
 * maps to an HR person whose primary file is of employee type, and returns that file. The second
 * yields a predicate that rejects an employee already in an open transfer started by someone else.
 * Both report failure by throwing KDBizException with a localized message rather than by returning
 * a flag.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.IMyTransferNewValidatorService;
import kd.hr.hdm.business.domain.transfer.service.external.PersonExternalService;
import kd.hr.hdm.common.transfer.constants.TransferLabRelConstants;
import kd.hr.hdm.common.transfer.enums.TransferOriginatorEnum;
import kd.hr.hdm.common.transfer.util.ObjectUtils;

public class MyTransferNewValidatorServiceImpl implements IMyTransferNewValidatorService {
    private static final Log LOGGER = LogFactory.getLog(MyTransferNewValidatorServiceImpl.class);

    @Override
    public DynamicObject primaryErmanFileValidate() {
        Map<String, Object> map = PersonExternalService.getInstance().queryHRPersonMap();
        Long personId = (Long) map.get("person");
        // An empty person id means the user has no HR person record, and the method stops here.
        if (ObjectUtils.isEmpty(personId)) {
            throw new KDBizException(ResManager.loadKDString("当前用户不是HR人员，无法正常使用“我要调动”功能。", "MyTransferNewValidatorServiceImpl_0", "hr-hdm-business"));
        }
        try {
            // The primary file must exist and have a filetype.id equal to FILE_TYPE_EMP; otherwise
            // a file error is thrown.
            DynamicObject ermanFile = (DynamicObject) HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "getPrimaryErmanfFile",
                    new Object[]{personId});
            //判断员工是否存在在职任职档案
            if (ermanFile == null || !TransferLabRelConstants.FILE_TYPE_EMP.equals(ermanFile.getLong("filetype.id"))) {
                throw new KDBizException(ResManager.loadKDString("员工不存在有效任职档案，请联系管理员。", "MyTransferNewValidatorServiceImpl_1", "hr-hdm-business"));
            }
            return ermanFile;
        } catch (KDBizException e) {
            // Any KDBizException raised in the try is logged and replaced by the file error
            // message, so callers see one message for all these cases. This covers the one thrown
            // just above and one from the service call; other exception types pass through
            // unchanged.
            LOGGER.error("MyTransferJumpPlugin getErmanFile error: ", e);
            throw new KDBizException(ResManager.loadKDString("员工不存在有效任职档案，请联系管理员。", "MyTransferNewValidatorServiceImpl_1", "hr-hdm-business"));
        }
    }

    @Override
    public Predicate<Long> inProcessByHrValidate() {
        // The predicate never returns false: it either returns true or throws.
        return employeeId -> {
            //查询条件：发起人不是本人，调动员工为该员工
            QFilter originalFilter = new QFilter("originator", "!=", TransferOriginatorEnum.MY.getOriginator());
            QFilter employeeFilter = new QFilter("bemployee", "=", employeeId);
            //单据状态：提交、审批中。业务状态：执行中
            QFilter billStatusFilter = new QFilter("billstatus", "in", new String[]{"B", "D"});
            QFilter businessStatusFilter = new QFilter("transferstatus", "=", "4");
            // Reads as: originator is not MY AND employee matches AND (bill status B or D OR
            // transfer status "4").
            DynamicObject[] dys = TransferBillRepository.getInstance().query("id,billno,mid",
                    new QFilter[]{originalFilter.and(employeeFilter).and(billStatusFilter.or(businessStatusFilter))});
            if (dys != null && dys.length > 0) {
                // The message names the first match, taking billno from mid when mid is set and
                // from the bill itself otherwise.
                String billNo = dys[0].getDynamicObject("mid") == null ? dys[0].getString("billno") : dys[0].getDynamicObject("mid").getString("billno");
                throw new KDBizException(String.format(ResManager.loadKDString("员工已处于调动流程“%1$s”中，无法新增调动申请，请联系管理员处理。","MyTransferNewValidatorServiceImpl_2", "hr-hdm-business"),billNo));
            }
            return true;
        };
    }
}
