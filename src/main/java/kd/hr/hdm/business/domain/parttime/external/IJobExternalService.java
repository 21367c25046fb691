package kd.hr.hdm.business.domain.parttime.external;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hdm.business.domain.parttime.ParttimeServiceFactory;

/**
 * 兼职-职位相关外部服务
 *
 */
public interface IJobExternalService {

    static IJobExternalService getInstance() {
        return ParttimeServiceFactory.getService(IJobExternalService.class);
    }

    /**
     * 按职位新增暗岗
     *
     * @param reqList org、job、effect、user
     * @return code、ErrMsg、data
     */
    Map<String, Object> getDarkPositionByJob(List<Map<String, Object>> reqList);

    /**
     * 职位在指定日期的历史版本
     *
     * @param boIds 职位业务ID
     * @param date 日期
     * @return data（版本列表）
     */
    Map<String, Object> selectJobHisInfo(List<Long> boIds, Date date);
}
