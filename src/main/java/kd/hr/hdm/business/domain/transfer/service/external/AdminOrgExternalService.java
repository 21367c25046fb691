/*
 * Declares lookups of administrative organisations, positions, standard positions and jobs held by
 * another service, plus a check that standard positions belong to organisations. The results come
 * back as loose maps. The organisation lookups are keyed by number or by id string, and the others
 * wrap their rows under a data entry, as the member comments describe. Callers read fields by
 * string key and cast the values themselves.
 */
package kd.hr.hdm.business.domain.transfer.service.external;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hdm.business.domain.transfer.service.HdmDomainServiceFactory;

/**
 * 组织、岗位、标准岗位相关外部服务接口
 */
public interface AdminOrgExternalService {

    /**
     * Resolved through HdmDomainServiceFactory by this interface's class.
     * AdminOrgExternalServiceImpl below implements it with remote calls.
     */
    static AdminOrgExternalService getInstance() {
        return HdmDomainServiceFactory.getService(AdminOrgExternalService.class);
    }

    /**
     * 按编码查询行政组织，key 为组织编码
     */
    Map<String, Map<String, Object>> queryAdminorgByNumber(List<String> numbers, Date date);

    /**
     * 按 id 查询行政组织信息，key 为组织 id 的字符串
     */
    Map<String, Map<String, Object>> invokeAdminOrgInfoQuery(List<Long> orgIds);

    /**
     * 按编码查询岗位，data 为岗位信息列表
     */
    Map<String, Object> queryPositionHisByNumber(List<String> numbers, Date date);

    /**
     * 按编码查询标准岗位，data 为标准岗位信息列表
     */
    Map<String, Object> queryStdPositionByNumber(List<String> numbers, Date date);

    /**
     * 按岗位 id 查询岗位历史，data.hisdata 为岗位信息列表
     */
    Map<String, Object> invokeQueryPositionHis(List<Long> positionIds, Date date);

    /**
     * 按标准岗位 id 查询标准岗位，data 为标准岗位信息列表
     */
    Map<String, Object> invokeQueryStandardPosition(List<Long> stdPositionIds);

    /**
     * 校验标准岗位是否属于组织
     */
    Map<String, Object> validStandardPositionAndOrg(List<Map<String, Long>> stdPositionAndOrgList);

    /**
     * 按职位 id 查询职位历史，data 为职位信息列表
     */
    Map<String, Object> invokeSelectJobHisinfo(List<Long> jobIds, Date date);

    /**
     * 查询组织可用的标准岗位
     */
    Map<String, Object> queryStandardPositionByOrg(List<Long> orgIds);
}
