/*
 * Declares the cross validation of personnel changes for part-time bills, once for one person's
 * parameters and once for a batch. Each answers a result map with success and data, and
 * getInstance resolves the implementation through ParttimeServiceFactory.
 */
package kd.hr.hdm.business.domain.parttime.external;

import java.util.List;
import java.util.Map;

import kd.hr.hdm.business.domain.parttime.ParttimeServiceFactory;

/**
 * 兼职-人事变动外部服务（交叉校验）
 *
 */
public interface IParttimePersonalChangeService {

    static IParttimePersonalChangeService getInstance() {
        return ParttimeServiceFactory.getService(IParttimePersonalChangeService.class);
    }

    /**
     * 单人交叉校验
     *
     * @param param billNo、actionId、effectTime、personId、employeeId、managingScopeId、depEmpId
     * @return success、data（交叉单据列表）
     */
    Map<String, Object> invokerSingleCrossValidate(Map<String, Object> param);

    /**
     * 批量交叉校验
     *
     * @param params 每人一组参数
     * @return success、data（任职经历ID -> 交叉单据列表）
     */
    Map<String, Object> invokerBatchCrossValidate(List<Map<String, Object>> params);
}
