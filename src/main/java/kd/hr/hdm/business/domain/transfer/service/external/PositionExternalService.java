package kd.hr.hdm.business.domain.transfer.service.external;

import java.util.List;
import java.util.Map;

import kd.hr.hdm.business.domain.transfer.service.HdmDomainServiceFactory;

/**
 * 岗位相关外部服务接口（暗岗）
 *
 */
public interface PositionExternalService {

    static PositionExternalService getInstance() {
        return HdmDomainServiceFactory.getService(PositionExternalService.class);
    }

    /**
     * 按标准岗位新增暗岗
     *
     * @param paramList 请求参数（org、standardposition、effect、user）
     * @return 结果（code、ErrMsg、data）
     */
    Map<String, Object> invokerAddDarkPosition(List<Map<String, Object>> paramList);

    /**
     * 按职位新增暗岗
     *
     * @param paramList 请求参数（org、job、effect、user）
     * @return 结果（code、ErrMsg、data）
     */
    Map<String, Object> invokerAddDarkPositionByJob(List<Map<String, Object>> paramList);

    /**
     * 启用暗岗
     *
     * @param paramList 请求参数（position）
     * @return 结果
     */
    Map<String, Object> invokerEnableDarkPosition(List<Map<String, Object>> paramList);
}
