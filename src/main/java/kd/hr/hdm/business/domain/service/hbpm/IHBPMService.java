package kd.hr.hdm.business.domain.service.hbpm;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hdm.business.domain.service.ServiceFactory;

/**
 * 岗位管理接口服务
 */
public interface IHBPMService {

    static IHBPMService getInstance() {
        return ServiceFactory.getService(IHBPMService.class);
    }

    /**
     * Position id to its job level and job grade schemes with their ranges:
     * {"jobLevelData": {id, number, ranges}, "jobGradeData": {id, number, ranges}}, ranges being the
     * level or grade objects (id). A null date means now.
     */
    Map<Long, Object> queryJobLevelGradeRangeAndScmByPositionVersion(List<Long> positionIds, Date date);

    /**
     * The same for standard positions.
     */
    Map<Long, Object> queryJobLevelGradeRangeAndScmByStdPositionVersion(List<Long> stdPositionIds, Date date);
}
