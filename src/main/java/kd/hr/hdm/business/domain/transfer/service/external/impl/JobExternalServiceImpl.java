/*
 * Implements the job-system lookups by forwarding each call to the haos job service through
 * InvokeHandler. The InvokeParam names the remote method, and the caller's arguments follow in the
 * same order. Each answer is cast to the interface's map type. A non-Map answer fails at the cast,
 * while wrong key or value types surface only when read. Level and grade methods are symmetric
 * pairs that differ only in the remote method name. The class holds no state beyond its constants.
 */
package kd.hr.hdm.business.domain.transfer.service.external.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hdm.business.domain.transfer.service.external.JobExternalService;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeHandler;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeParam;

/**
 * 职位体系相关外部服务接口实现类
 */
public class JobExternalServiceImpl implements JobExternalService {

    /**
     * Same cloud and app as the organisation lookups in AdminOrgExternalServiceImpl.
     */
    private static final String CLOUD = "hrmp";

    private static final String APP = "haos";

    /**
     * The same job service name that AdminOrgExternalServiceImpl uses for job history.
     */
    private static final String JOB_SERVICE = "IHAOSJobService";

    @Override
    public Map<String, Object> invokeQueryJobHisSimpleInfo(List<String> numbers, Date date) {
        // The job numbers come first and the date second, in the order of the interface's
        // parameters.
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, JOB_SERVICE, "queryJobHisSimpleInfo"), numbers, date);
    }

    @Override
    public Map<Long, Map<String, Object>> getJobGradeRangeByJobId(List<Long> jobIds, Date date) {
        // The map is declared with Long keys but is not checked. If the remote side keys it
        // otherwise, get with a Long job id returns null instead of failing.
        return (Map<Long, Map<String, Object>>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, JOB_SERVICE, "getJobGradeRangeByJobId"), jobIds, date);
    }

    @Override
    public Map<Long, Map<String, Object>> getJobLevelRangeByJobId(List<Long> jobIds, Date date) {
        // This mirrors the grade range lookup, and the same key-type caveat applies.
        return (Map<Long, Map<String, Object>>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, JOB_SERVICE, "getJobLevelRangeByJobId"), jobIds, date);
    }

    @Override
    public Map<Long, String> invokeGetJobClassLongNameByJobAndBsed(List<Long> jobIds, Date date) {
        // A job id that is missing from the answer reads as a null name.
        return (Map<Long, String>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, JOB_SERVICE, "getJobClassLongNameByJobAndBsed"), jobIds, date);
    }

    @Override
    public Map<String, Object> invokeGetJobLevelScmIdByNumberMap(Set<String> numbers) {
        // The set of scheme numbers goes over as one argument, unchanged.
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, JOB_SERVICE, "getJobLevelScmIdByNumberMap"), numbers);
    }

    @Override
    public Map<String, Object> invokeGetJobGradeScmIdByNumberMap(Set<String> numbers) {
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, JOB_SERVICE, "getJobGradeScmIdByNumberMap"), numbers);
    }

    @Override
    public Map<String, Object> invokeGetJobLevelRangeByScmId(List<Map<String, Object>> params) {
        // Each map in params describes one scheme query, and the whole list goes over as one
        // argument.
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, JOB_SERVICE, "getJobLevelRangeByScmId"), params);
    }

    @Override
    public Map<String, Object> invokeGetJobGradeRangeByScmId(List<Map<String, Object>> params) {
        // This is the grade counterpart of the level query above, with the same list-of-maps
        // argument.
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, JOB_SERVICE, "getJobGradeRangeByScmId"), params);
    }
}
