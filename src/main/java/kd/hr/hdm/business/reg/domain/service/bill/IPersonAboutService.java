package kd.hr.hdm.business.reg.domain.service.bill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.reg.domain.service.ServiceFactory;

/**
 * hr-hdm-business
 *
 * 到职与人事交互API
 */
public interface IPersonAboutService {

    /**
     * 获取实例
     * @return 到职与人事交互服务 IPersonAboutService
     */
    static IPersonAboutService getInstance(){
        // The implementation is found by the key "IPersonAboutService" in ServiceFactory, so that
        // entry must stay in step with this interface's simple name.
        return ServiceFactory.getService(IPersonAboutService.class);
    }

    /**
     * 从人事单据中组装人事调用参数
     * @param billObj 据单 DynamicObject
     * @return 人事调用参数 Map<String, Object>
     */
    Map<String, Object> buildPersonChangeParams(DynamicObject billObj);

    /**
     * 从人事单据中批量组装人事调用参数
     * @param personIds 人事单据ID列表 List<Long>
     * @return 人事调用参数 List<Map<String, Object>>
     */
    List<Map<String, Object>> batchBuildPersonChangeParams(List<Long> personIds);

    /**
     * 组装已入职信息
     * @param billObj 入职单据 DynamicObject
     * @return 入职信息 Map<String, Object>
     */
    Map<String, Object> buildRegInfo(DynamicObject billObj);

    /**
     * 获取一组入职单据已入职信息
     * @param billPKs 入职单据ID列表 List<Long>
     * @return 已入职信息 List<Map<String, Object>>
     */
    List<Map<String, Object>> batchBuildRegInfo(List<Long> billPKs);

    /**
     * 生成试用期轨迹信息
     * @param employeeId 雇佣关系 Long
     * @param entityNumber 实体 String
     * @return 根据雇佣关系和实体标识查询试用期相关数据 List<Long>
     */
    List<Long> buildTrailsPKs(Long employeeId, String entityNumber);

    /**
     * 查询到职单状态下已入职人员信息
     * @param ermanIds 人员档案id列表 List<Long>
     * @return 已入职员工信息 Map<Long, DynamicObject>
     */
    Map<Long, DynamicObject> queryStatusOfAlreadyReg(List<Long> ermanIds);

    // 查询人员的劳动关系状态
    public Map<Long, List<DynamicObject>> queryLaborrelstatusStatusByNewAffactions(List<Long> ermanIds);

    /**
     * Takes the same input as the new-action query above and returns the same shape. The two
     * differ only in which affaction standard the method name selects.
     */
    public Map<Long, List<DynamicObject>> queryLaborrelstatusStatusByOldAffactions(List<Long> ermanIds);

    /**
     * 校验到职单中用到的有关人事的field
     * @param billObj
     * @param fieldMap
     * @param needCheck
     * @return
     */
    boolean doPersonCrossValidate(DynamicObject billObj, Map<String, List<String>> fieldMap, Boolean needCheck);

    /**
     * This overload takes an explicit needCheck. The overload below omits it and leaves the check
     * behaviour to the implementation.
     */
    boolean doPersonCrossValidateForBatch(DynamicObject billObj, Map<String, List<String>> fieldMap,
        List<Map<String, Object>> checkInStatusList, Boolean needCheck);

    public boolean doPersonCrossValidateForBatch(DynamicObject billObj, Map<String, List<String>> fieldMap,
        List<Map<String, Object>> checkInStatusList);

    /**
     * 判断是否存在处于离职中的离职单
     * @param billObj
     * @return
     */
    boolean isExistQuiting(DynamicObject billObj);

    /**
     * 通过到职单更新关联的表单中的字段
     * @param regBill 到职单
     * @param isAudit 是否审批
     */
    void doUpdatePersonCrossData(DynamicObject regBill, String isAudit);

    /**
     * Array form of the single-bill update, with the same isAudit string passed for every bill.
     */
    void doUpdatePersonCrossData(DynamicObject[] regBills, String isAudit);

    /**
     * List form of the same update.
     */
    void doUpdatePersonCrossData(List<DynamicObject> regBills, String isAudit);

    /**
     * 获取到职单中的人员档案信息，校验是否已离职
     * @param billObj
     * @param fieldMap
     * @param needCheck
     * @return
     */
    boolean doValidatePersonQuitAlready(DynamicObject billObj, Map<String, List<String>> fieldMap, Boolean needCheck);

    /**
     * The result is keyed by Long and looked up from the given employee IDs.
     */
    Map<Long, DynamicObject> getLabStatusByEmpId(List<Long> employeeIds);

    boolean validateLabStatus(DynamicObject billObj, Map<String, List<String>> fieldMap, DynamicObject labStatus, Boolean needCheck);

    void syncHPFSAfterTerminate(DynamicObject regBill);

    //根据employeeid查询最后一条离职单的生效日期
    public List<Map<String,Object>> getQuitEffectTime(List<Long> employeeIds);

    //找到已离职的id集合
    public List<Long> getIdsOfQuitAlready(Map<Long, DynamicObject> entityIdDynaMap);

    /**
     * 批量发起入职单，做逻辑校验
     * @param regBills 入职单
     * @return 校验结果 Map<String, Object>
     */
    Map<String, Object> doPersonCrossValidateBatch(List<DynamicObject> regBills);

    Map<String, Object> doPersonCrossValidateBatchForRegAppImport(List<DynamicObject> regBills);

    DynamicObject[] queryTrialPeriodByEmployeeId(List<Long> employeeIds);
    /**
     * 根据雇佣关系查询试用期结果表相关记录
     */
    DynamicObject[] queryTrialPeriodRstByEmployeeId(List<Long> employeeIds);

    void reviseVersionBatch(List<DynamicObject> regBills);

    /**
     * The map key names an entity and its value holds the IDs to discard for that entity.
     */
    void discardBatch(Map<String, List<Long>> entityIdMapList);

    /**
     * The error map follows the same field-name to messages shape used by the other validators.
     */
    boolean validateErmanFile(DynamicObject currentBillObj, Map<String, List<String>> sameBillTypeErrorFieldMap);
}
