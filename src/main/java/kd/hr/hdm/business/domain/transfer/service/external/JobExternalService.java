/*
 * Declares lookups in the job system: jobs by number, grade and level ranges per job id, job class
 * long names, and level or grade schemes by number together with the ranges each scheme holds.
 * Level and grade methods come in pairs with identical parameter shapes. Results are loose maps
 * read by key.
 */
package kd.hr.hdm.business.domain.transfer.service.external;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hdm.business.domain.transfer.service.HdmDomainServiceFactory;

/**
 * 职位体系相关外部服务接口
 */
public interface JobExternalService {

    /**
     * Resolved through HdmDomainServiceFactory by this interface's class, like the other services
     * here.
     */
    static JobExternalService getInstance() {
        return HdmDomainServiceFactory.getService(JobExternalService.class);
    }

    /**
     * 按编码查询职位，data 为 DynamicObjectCollection（number, boid, enable, firstbsed）
     */
    Map<String, Object> invokeQueryJobHisSimpleInfo(List<String> numbers, Date date);

    /**
     * 按职位查询职等范围，key 为职位 id
     */
    Map<Long, Map<String, Object>> getJobGradeRangeByJobId(List<Long> jobIds, Date date);

    /**
     * 按职位查询职级范围，key 为职位 id
     */
    Map<Long, Map<String, Object>> getJobLevelRangeByJobId(List<Long> jobIds, Date date);

    /**
     * 职位 id 对应的职位序列/类别长名称
     */
    Map<Long, String> invokeGetJobClassLongNameByJobAndBsed(List<Long> jobIds, Date date);

    /**
     * 按编码查询职级方案
     */
    Map<String, Object> invokeGetJobLevelScmIdByNumberMap(Set<String> numbers);

    /**
     * 按编码查询职等方案
     */
    Map<String, Object> invokeGetJobGradeScmIdByNumberMap(Set<String> numbers);

    /**
     * 按职级方案查询职级
     */
    Map<String, Object> invokeGetJobLevelRangeByScmId(List<Map<String, Object>> params);

    /**
     * 按职等方案查询职等
     */
    Map<String, Object> invokeGetJobGradeRangeByScmId(List<Map<String, Object>> params);
}
