/*
 * Contract for part-time application bills, obtained through ParttimeServiceFactory like the batch
 * service. Its methods cover converting position, standard position and job between business ids
 * and the versions valid on an effective date, building dark-position requests from effective
 * bills and filling the results back into them, looking up superiors, rule-based leaders and org
 * chargers, and bill lifecycle hooks for quit messages, audit pass, unsubmit and saving.
 */
package kd.hr.hdm.business.domain.parttime.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hdm.business.domain.parttime.ParttimeServiceFactory;

/**
 * 兼职申请单服务
 *
 */
public interface IParttimeBillService {

    /**
     * Looked up anew on each call; the interface keeps no reference of its own, so any caching is
     * up to ParttimeServiceFactory.
     */
    static IParttimeBillService getInstance() {
        return ParttimeServiceFactory.getService(IParttimeBillService.class);
    }

    /** 员工离职消息：终止该员工的兼职申请单 */
    Map<String, Object> dealQuitMessage(Map<String, Object> quitInfo);

    /** 岗位在生效日的版本及其职位 */
    Map<String, Long> getJobHisOfPosition(Long boId, Date effectDate);

    /** 标准岗位在生效日的版本及其职位 */
    Map<String, Long> getJobHisOfStdPosition(Long boId, Date effectDate);

    /** 岗位、标准岗位、职位转为生效日的版本ID */
    void changeBoIdToVId(DynamicObject effectBill);

    /** 岗位、标准岗位、职位转为业务ID */
    void changeToBoId(DynamicObject partBill);

    /** 岗位、标准岗位、职位转为业务ID（批量） */
    void changeToBoId(DynamicObject[] partBills);

    /** 暗岗请求参数 */
    List<Map<String, Object>> createReqList(DynamicObject[] effectBills);

    /** 按暗岗结果填充岗位 */
    void fillTheDarkPosition(DynamicObject[] effectBills, Map<String, Object> darkPosition);

    /** 保存单据 */
    void update(DynamicObject partBill);

    /** 组织的上级 */
    Map<Long, List<Long>> invokeGetSuperiorByRole(List<Long> roleIds);

    /** 按规则取上级 */
    Map<Long, List<Map<String, Object>>> getLeaderByRuleFromHRPI(List<Map<String, Object>> paramList);

    /** 组织负责人 */
    List<Long> getOrgChargers(List<Long> orgIds);

    /** 审批通过：返回已生效且未废弃的单据 */
    DynamicObject[] auditPassEvent(DynamicObject[] bills);

    /** 职位在生效日的版本 */
    Map<String, Long> getNewHisJob(Long boId, Date effectDate);

    /** 撤销前校验 */
    void beforeValidateUnSubmit(AbstractFormPlugin formPlugin, BeforeDoOperationEventArgs args, String billStatus);
}
