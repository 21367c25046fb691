/*
 * Implements the organisation, position and job lookups by forwarding each call to InvokeHandler.
 * The InvokeParam names the cloud, the app, the remote service and the remote method, and the
 * caller's arguments follow in the same order. Each answer is cast to the interface's map type. An
 * answer that is not a Map fails at the cast, while wrong key or value types fail only where a
 * caller reads them. A null answer is passed back as null. The class keeps no state beyond its
 * constants.
 */
package kd.hr.hdm.business.domain.transfer.service.external.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeHandler;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeParam;

/**
 * 组织、岗位相关外部服务接口实现类
 */
public class AdminOrgExternalServiceImpl implements AdminOrgExternalService {

    /**
     * Cloud and app shared by every remote call in this class.
     */
    private static final String CLOUD = "hrmp";

    private static final String APP = "haos";

    /**
     * Organisation lookups go to this service. Position and standard position lookups use
     * POSITION_SERVICE.
     */
    private static final String ORG_SERVICE = "IHAOSAdminOrgService";

    private static final String POSITION_SERVICE = "IHAOSPositionService";

    /**
     * Only invokeSelectJobHisinfo uses this job service here.
     */
    private static final String JOB_SERVICE = "IHAOSJobService";

    @Override
    public Map<String, Map<String, Object>> queryAdminorgByNumber(List<String> numbers, Date date) {
        // The numbers then the date are passed in that order, matching the interface's parameter
        // order.
        return (Map<String, Map<String, Object>>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, ORG_SERVICE, "queryAdminorgByNumber"), numbers, date);
    }

    @Override
    public Map<String, Map<String, Object>> invokeAdminOrgInfoQuery(List<Long> orgIds) {
        // The remote method is queryAdminOrgInfo, not the Java name, so trace it by the remote
        // name.
        return (Map<String, Map<String, Object>>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, ORG_SERVICE, "queryAdminOrgInfo"), orgIds);
    }

    @Override
    public Map<String, Object> queryPositionHisByNumber(List<String> numbers, Date date) {
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, POSITION_SERVICE, "queryPositionHisByNumber"), numbers, date);
    }

    @Override
    public Map<String, Object> queryStdPositionByNumber(List<String> numbers, Date date) {
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, POSITION_SERVICE, "queryStdPositionByNumber"), numbers, date);
    }

    @Override
    public Map<String, Object> invokeQueryPositionHis(List<Long> positionIds, Date date) {
        // The remote method is queryPositionHis, without the invoke prefix used in the Java name.
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, POSITION_SERVICE, "queryPositionHis"), positionIds, date);
    }

    @Override
    public Map<String, Object> invokeQueryStandardPosition(List<Long> stdPositionIds) {
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, POSITION_SERVICE, "queryStandardPosition"), stdPositionIds);
    }

    @Override
    public Map<String, Object> validStandardPositionAndOrg(List<Map<String, Long>> stdPositionAndOrgList) {
        // Each map in the list pairs a standard position id with an organisation id. The list goes
        // over as one argument.
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, POSITION_SERVICE, "validStandardPositionAndOrg"), stdPositionAndOrgList);
    }

    @Override
    public Map<String, Object> invokeSelectJobHisinfo(List<Long> jobIds, Date date) {
        // Although the interface groups it with organisation lookups, this call goes to
        // JOB_SERVICE.
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, JOB_SERVICE, "selectJobHisInfo"), jobIds, date);
    }

    @Override
    public Map<String, Object> queryStandardPositionByOrg(List<Long> orgIds) {
        // The list of organisation ids is sent as one argument, and the answer is cast like the
        // others.
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam(CLOUD, APP, POSITION_SERVICE, "queryStandardPositionByOrg"), orgIds);
    }
}
