package kd.hr.hdm.business.reg.domain.service.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.reg.domain.service.ServiceFactory;

/**
 * hr-hdm-business
 * 转正生效服务：把审批通过的转正结果同步到人员数据
 */
public interface IRegEffectService {

    /**
     * 获取实例
     * @return 转正生效服务 IRegEffectService
     */
    static IRegEffectService getInstance() {
        // The implementation is found by the key "IRegEffectService" in ServiceFactory.
        return ServiceFactory.getService(IRegEffectService.class);
    }

    /**
     * 转正生效
     * @param regBill 转正单
     */
    void effectReg(DynamicObject regBill);

    void effectReg(DynamicObject[] regBills);

    void effectReg(List<DynamicObject> regBills);

    /**
     * 同步转正流程状态
     * @param billObj 转正单
     */
    void updateReg(DynamicObject billObj);

    void updateReg(DynamicObject[] billObjs);

    void updateReg(List<DynamicObject> billObjs);

    /**
     * 延长试用期
     * @param billObj 转正单
     */
    void delayReg(DynamicObject billObj);

    void delayReg(DynamicObject[] billObjs);

    void delayReg(List<DynamicObject> billObjs);
}
