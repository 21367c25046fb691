/*
 * Wraps remote HR services for person, employee, org-relation, work-role superior, strategy,
 * archive, change-record and part-time bill lookups behind typed methods. Most methods build an
 * InvokeParam naming cloud, app, service and method, pass their arguments through InvokeHandler,
 * and cast the returned Object to the declared type unchecked. A few call HRMServiceHelper
 * directly instead. The class holds no fields, so calls are independent and need no order. Only a
 * few methods unwrap a success/data response map; the rest hand back the remote result as
 * received.
 */
package kd.hr.hdm.business.domain.transfer.service.external.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hdm.business.domain.transfer.service.external.PersonExternalService;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeHandler;
import kd.hr.hdm.business.domain.transfer.service.invoke.InvokeParam;

import org.apache.commons.collections.MapUtils;

/**
 * 人员相关外部服务接口实现类
 *
 */
public class PersonExternalServiceImpl implements PersonExternalService {

    /**
     * Passes the person id to the person service's getPersonBaseInfo and returns its map
     * unchanged, null included.
     */
    @Override
    public Map<String, Object> invokeGetPersonBaseInfo(long personId) {
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hrpi", "IHRPIPersonService", "getPersonBaseInfo"), personId);
    }

    /**
     * Passes the depemp id to getEmpOrgrel and returns the remote map unchanged.
     */
    @Override
    public Map<String, Object> invokeGetEmpOrgrel(long depempId) {
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hrpi", "IHRPIDepempService", "getEmpOrgrel"), depempId);
    }

    /**
     * Resolves one person's org relation by calling listEmpOrgRelGroup in person mode and keeping
     * only the first relation in that person's list.
     */
    @Override
    public Map<String, Object> invokeGetEmpOrgrelByPersonId(long personId) {

        // The request uses sign "person" with a one-element signList, the same shape that
        // listEmpOrgRelGroup below builds from its arguments.
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("sign", "person");
        List<Object> personList = new ArrayList<>();
        personList.add(personId);
        requestMap.put("signList", personList);

        Map<String, Object> resultMap = (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hrpi", "IHRPIDepempService", "listEmpOrgRelGroup"), requestMap);
        // A null response or a false success flag yields an empty map; the success entry must be
        // present because it is unboxed to boolean.
        if (resultMap != null && (boolean) resultMap.get("success")) {
            Map<String, List<Map<String, Object>>> dataMap = (Map<String, List<Map<String, Object>>>) resultMap.get("data");
            // Results are grouped by the person id as a string, so id 1001 is read under key
            // "1001"; a null data map or no entry for that key gives an empty map.
            List<Map<String, Object>> orgrelList = dataMap == null ? null : dataMap.get(String.valueOf(personId));
            // Only index 0 is returned, so a present but empty list throws
            // IndexOutOfBoundsException.
            return orgrelList == null ? MapUtils.EMPTY_MAP : orgrelList.get(0);
        } else {
            return MapUtils.EMPTY_MAP;
        }

    }

    /**
     * Sends the archive ids to the hspm card-field service and returns its list as received.
     */
    @Override
    public List<Map<String, Object>> invokeGetCardFields(List<Long> ermanFileId) {
        return (List<Map<String, Object>>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hr", "hspm", "IHSPMService", "getCardFields"), ermanFileId);
    }

    /**
     * Sends depemp ids to hspm and returns the archive objects it finds, cast to an array.
     */
    @Override
    public DynamicObject[] invokeGetErmanFileByDepempId(List<Long> depempIds) {
        return (DynamicObject[]) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hr", "hspm", "IHSPMService", "getErmanFileByDepempId"), depempIds);
    }

    /**
     * The second argument is a new Date taken at call time, passed alongside the org ids.
     */
    @Override
    public List<Map<String, Object>> invokeGetMainChargeInfoByOrg(List<Long> orgIds) {
        return (List<Map<String, Object>>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hrpi", "IHRPIWorkRoleService", "getMainChargeInfoByOrg"), orgIds,
                new Date());
    }

    /**
     * Sends role ids to getSuperiorByRole and returns the list as received.
     */
    @Override
    public List<Map<String, Object>> invokeGetSuperiorByRole(List<Long> roleIdS) {
        return (List<Map<String, Object>>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hrpi", "IHRPIWorkRoleService", "getSuperiorByRole"),
                roleIdS);
    }

    /**
     * Sends the rule parameter maps to listSuperior; the result is grouped under Long keys.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> invokeGetSuperiorByRule(List<Map<String, Object>> paramList) {
        return (Map<Long, List<Map<String, Object>>>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hrpi", "IHRPIWorkRoleService", "listSuperior"),
                paramList);
    }

    /**
     * Sends org ids to listSuperiorByOrg; the result is grouped under Long keys.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> listSuperiorByOrg(List<Long> orgIds) {
        return (Map<Long, List<Map<String, Object>>>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hrpi", "IHRPIWorkRoleService", "listSuperiorByOrg"),
                orgIds);
    }

    /**
     * Passes the Long-to-id-set map and the id to the hrcs strategy service as two separate
     * arguments.
     */
    @Override
    public List<Map<String, Long>> invokeGetHrBuByBusinessType(Map<Long, Set<Long>> map, Long id) {
        return (List<Map<String, Long>>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hrcs", "IHRCSStrategyService", "getHrBuByBusinessType"), map, id);
    }

    @Override
    public Map<String, Object> invokeGetJumpErManFileDetail(long erFileId, String billFormId) {
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hr", "hspm", "IHSPMService", "jumpErManFileDetail"), erFileId, billFormId);
    }

    @Override
    public Map<Long, DynamicObject> invokeGetEmployeeStatus(List<Long> employeeIds) {
        return (Map<Long, DynamicObject>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hrpi", "IHRPIEmployeeService", "getEmployeeStatus"), employeeIds);
    }

    /**
     * Unlike most methods this calls HRMServiceHelper.invokeHRMPService directly, passing the ids
     * together with the fixed type "employee".
     */
    @Override
    public Map<Long, Object> invokeCheckEmployeeStatus(List<Long> employeeIds) {
        Map<Long, Object> empAppMap = (Map<Long, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
                "checkEmployeeStatus", new Object[]{employeeIds, "employee"});
        return empAppMap;
    }

    /**
     * Looks up primary archives by employee number strings rather than by ids.
     */
    @Override
    public DynamicObject[] listPrimaryErmanFilesByEmpnumber(List<String> empnumberList) {
        return (DynamicObject[]) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hr", "hspm", "IHSPMService", "listPrimaryErmanFilesByEmpnumber"), empnumberList);
    }

    @Override
    public List<Map<String, Object>> listBatchPropEmployeeAttachs(List<Long> employeeIds, String selectProps, String attachEntityName) {
        return (List<Map<String, Object>>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hrpi", "IHRPIEmployeeService", "listBatchPropEmployeeAttachs"),
                employeeIds, selectProps, attachEntityName);
    }

    /**
     * Builds the same sign/signList request as invokeGetEmpOrgrelByPersonId, but sign is chosen by
     * the caller and the whole response, success and data included, is returned unparsed.
     */
    @Override
    public Map<String, Object> listEmpOrgRelGroup(String sign, List<Object> ids) {
        Map<String, Object> invokeParam = new HashMap<>();
        invokeParam.put("sign", sign);
        invokeParam.put("signList", ids);
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hrmp", "hrpi", "IHRPIDepempService", "listEmpOrgRelGroup"), invokeParam);
    }

    /**
     * Bundles sign, ids, status list and change event id into one map for the hpfs getChgRecord
     * service; the response is returned as received.
     */
    @Override
    public Map<String, Object> getChgRecord(String sign, List<Long> ids, List<String> status, long chgevent) {
        Map<String, Object> invokeParam = new HashMap<>();
        invokeParam.put("sign", sign);
        invokeParam.put("signList", ids);
        invokeParam.put("chgevent", chgevent);
        invokeParam.put("status", status);
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hr", "hpfs", "IHPFSPersonChgService", "getChgRecord"), invokeParam);
    }

    /**
     * Reads only the data entry of getActionResByBill without checking any success flag; a null
     * response gives null.
     */
    @Override
    public List<Long> getAffactionIds(String pageNumber) {
        Map<String, Object> response = (Map<String, Object>) HRMServiceHelper.invokeHRService("hpfs", "IHPFSPersonChgService",
                "getActionResByBill", new Object[]{pageNumber});
        return (List<Long>) Optional.ofNullable(response).map(res -> res.get("data")).orElse(null);
    }

    /**
     * Same as getAffactionIds but calls getActionResByBillNew and returns per-action maps instead
     * of ids.
     */
    @Override
    public List<Map<String, Object>> getAffactionInfos(String pageNumber) {
        Map<String, Object> response = (Map<String, Object>) HRMServiceHelper.invokeHRService("hpfs", "IHPFSPersonChgService",
                "getActionResByBillNew", new Object[]{pageNumber});
        return (List<Map<String, Object>>) Optional.ofNullable(response).map(res -> res.get("data")).orElse(null);
    }

    /**
     * Queries the hdm part-time bill service for one bill's position info.
     */
    @Override
    public Map<String, Object> queryPositionInfoById(Long billPKId) {
        return (Map<String, Object>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hr", "hdm", "IPartBillService", "queryPositionInfoById"), billPKId);
    }

    /**
     * Batch form of queryPositionInfoById, taking a list of bill ids.
     */
    @Override
    public List<Map<String, Object>> queryPositionInfoByIds(List<Long> billIds) {
        return (List<Map<String, Object>>) InvokeHandler.getInstance().invokeService(
                new InvokeParam("hr", "hdm", "IPartBillService", "queryPositionInfoByIds"), billIds);
    }

    /**
     * Fetches the person model through getPersonModelId, which takes no arguments.
     */
    @Override
    public Map<String, Object> queryHRPersonMap() {
        Map<String, Object> map = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService",
                "getPersonModelId", new Object[]{});
        // The data entry is read before success is checked, so a null response map throws
        // NullPointerException here.
        Map<String, Object> resultMap = (Map<String, Object>) map.get("data");
        // A false success flag raises a localized KDBizException; otherwise the data map, possibly
        // null, is returned.
        if (!(Boolean) map.get("success")) {
            throw new KDBizException(ResManager.loadKDString("获取系统人员异常，请联系管理员。", "PersonExternalServiceImpl_0", "hr-hdm-business", new Object[0]));
        }
        return resultMap;
    }
}
