package kd.hr.hdm.business.domain.parttime.external;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hdm.business.domain.parttime.ParttimeServiceFactory;

/**
 * 兼职-组织岗位相关外部服务
 *
 */
public interface IParttimeAdminOrgExternalService {

    static IParttimeAdminOrgExternalService getInstance() {
        return ParttimeServiceFactory.getService(IParttimeAdminOrgExternalService.class);
    }

    /**
     * 岗位在指定日期的历史版本
     *
     * @param positionBoIds 岗位业务ID
     * @param date 日期
     * @return data.hisdata（版本列表，含 id、job）
     */
    Map<String, Object> invokeQueryPositionHis(List<Long> positionBoIds, Date date);

    /**
     * 标准岗位在指定日期的版本
     *
     * @param stdPositionBoIds 标准岗位业务ID
     * @param date 日期
     * @return data（版本列表，含 id、job.id）
     */
    Map<String, Object> invokeQueryStdPosition(List<Long> stdPositionBoIds, Date date);
}
