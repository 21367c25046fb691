package kd.hr.hdm.business.reg.domain.service.common;

import java.util.Date;

import kd.hr.hdm.business.reg.domain.service.ServiceFactory;

/**
 * hr-hdm-business
 * 转正日期计算服务
 */
public interface IRegDateService {

    /**
     * 获取实例
     * @return 转正日期计算服务 IRegDateService
     */
    static IRegDateService getInstance() {
        // The implementation is found by the key "IRegDateService" in ServiceFactory.
        return ServiceFactory.getService(IRegDateService.class);
    }

    /**
     * 计算日期
     * @param start 开始日期
     * @param amount 期限
     * @param unitCode 期限单位（RegDateUnitEnum 的编码）
     * @return 开始日期加上期限后的日期
     */
    Date calcDate(Date start, int amount, String unitCode);
}
