/*
 * Declares the person-side queries that transfer code needs from other services. These cover base
 * info, organisation relations, file records, superiors, HR business units, employment status,
 * change records, change operations and part-time position info. Most methods take lists of ids
 * and answer with maps or lists of maps, so callers read fields by string key and cast the values
 * themselves. Some lookups exist both for a single id and for a list, such as
 * queryPositionInfoById and queryPositionInfoByIds. The sign argument of listEmpOrgRelGroup and
 * getChgRecord is passed through as the caller gives it, and the status list of getChgRecord
 * narrows the change records returned.
 */
package kd.hr.hdm.business.domain.transfer.service.external;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.transfer.service.HdmDomainServiceFactory;

/**
 * 人员相关外部服务接口
 *
 */
public interface PersonExternalService {

    /**
     * Resolved through HdmDomainServiceFactory by this interface's class, like the other services
     * here.
     */
    static PersonExternalService getInstance() {
        return HdmDomainServiceFactory.getService(PersonExternalService.class);
    }

    /** 人员基本信息 */
    Map<String, Object> invokeGetPersonBaseInfo(long personId);

    /** 任职经历的组织关系 */
    Map<String, Object> invokeGetEmpOrgrel(long depempId);

    /** 人员的第一条组织关系 */
    Map<String, Object> invokeGetEmpOrgrelByPersonId(long personId);

    /** 档案卡片字段 */
    List<Map<String, Object>> invokeGetCardFields(List<Long> ermanFileId);

    /** 任职经历对应的档案 */
    DynamicObject[] invokeGetErmanFileByDepempId(List<Long> depempIds);

    /** 组织的负责人 */
    List<Map<String, Object>> invokeGetMainChargeInfoByOrg(List<Long> orgIds);

    /** 角色的上级 */
    List<Map<String, Object>> invokeGetSuperiorByRole(List<Long> roleIdS);

    /** 按规则取上级 */
    Map<Long, List<Map<String, Object>>> invokeGetSuperiorByRule(List<Map<String, Object>> paramList);

    /** 组织的上级 */
    Map<Long, List<Map<String, Object>>> listSuperiorByOrg(List<Long> orgIds);

    /** 按业务类型取HR业务组织 */
    List<Map<String, Long>> invokeGetHrBuByBusinessType(Map<Long, Set<Long>> map, Long id);

    /** 档案详情跳转 */
    Map<String, Object> invokeGetJumpErManFileDetail(long erFileId, String billFormId);

    /** 员工用工状态 */
    Map<Long, DynamicObject> invokeGetEmployeeStatus(List<Long> employeeIds);

    /** 校验员工状态 */
    Map<Long, Object> invokeCheckEmployeeStatus(List<Long> employeeIds);

    /** 按工号取主档案 */
    DynamicObject[] listPrimaryErmanFilesByEmpnumber(List<String> empnumberList);

    /** 员工附表信息 */
    List<Map<String, Object>> listBatchPropEmployeeAttachs(List<Long> employeeIds, String selectProps, String attachEntityName);

    /** 分组的组织关系 */
    Map<String, Object> listEmpOrgRelGroup(String sign, List<Object> ids);

    /** 变动记录 */
    Map<String, Object> getChgRecord(String sign, List<Long> ids, List<String> status, long chgevent);

    /** 单据对应的变动操作 */
    List<Long> getAffactionIds(String pageNumber);

    /** 单据对应的变动操作信息 */
    List<Map<String, Object>> getAffactionInfos(String pageNumber);

    /** 兼职单的岗位信息 */
    Map<String, Object> queryPositionInfoById(Long billPKId);

    /** 兼职单的岗位信息（批量） */
    List<Map<String, Object>> queryPositionInfoByIds(List<Long> billIds);

    /** 系统人员 */
    Map<String, Object> queryHRPersonMap();
}
