/*
 * Contract of the probation service, obtained from ServiceFactory through getInstance. It covers
 * rule-engine validation of probation postponement bills and postponement info for view and edit.
 * It also writes postpone ask results and probation remarks onto bills, and looks up overdue flags
 * and trial periods keyed by employee or person id.
 */
package kd.hr.hdm.business.reg.domain.service.bill;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hdm.business.reg.domain.service.ServiceFactory;
import kd.hr.hdm.common.parttime.entity.DataValidate;
import kd.hr.hdm.common.reg.enums.PostponeAskResultUpdateSourceEnum;
import kd.hr.hdm.common.reg.enums.ProbationRemarkUpdateSourceEnum;

/**
 * hr-hdm-business
 * 试用期服务：延期转正校验、延期信息、逾期与试用期查询
 */
public interface IRegProbationService {

    /**
     * 获取实例
     * @return 试用期服务 IRegProbationService
     */
    static IRegProbationService getInstance() {
        // The implementation is found by the key "IRegProbationService" in ServiceFactory.
        return ServiceFactory.getService(IRegProbationService.class);
    }

    /**
     * 校验转正延期单据-规则引擎
     * @param regBillList 转正延期单据
     * @param regEvent 事件，"operate_event" 时校验延期次数
     * @param isWeakBulletBox 是否为弱弹框
     * @return 单据ID到校验结果
     */
    Map<Long, DataValidate<DynamicObject>> batchValidateProbationPostponeByRuleEngine(List<DynamicObject> regBillList,
            String regEvent, boolean isWeakBulletBox);

    String getPostponeProbationUnit(DynamicObject regBill);

    Map<String, Object> getPostponeInfoOfView(DynamicObject regBill);

    /**
     * The view and edit variants each return the postponement info of one bill as a map from names
     * to values.
     */
    Map<String, Object> getPostponeInfoOfEdit(DynamicObject regBill);

    String getMustInputErrorMsg(DynamicObject regBillEntity);

    boolean fieldModifiedOfWorkFlow(IFormView formView);

    /**
     * Both setters take the bills plus an enum that names where the update comes from.
     */
    void setPostponeAskResult(DynamicObject[] regBills, PostponeAskResultUpdateSourceEnum updateSourceEnum);

    /**
     * Maps a bill status and an ask result of any type to a bill status string.
     */
    String covertRegBillStatusByPostponeAskResult(String billStatus, Object postponeAskResult);

    void setProbationRemark(DynamicObject[] regBills, ProbationRemarkUpdateSourceEnum updateSourceEnum);

    /**
     * 给定单据是否逾期
     * @return 员工ID到逾期标识（仅包含逾期的员工）
     */
    Map<Long, Boolean> getOverDue(DynamicObject[] regBills);

    /**
     * 获取试用期信息
     * @return 人员ID到试用期
     */
    Map<Long, DynamicObject> getTrailPeriodByPersonId(Collection<Long> personIds);
}
