/*
 * Checks imported probation key-event rows and logs a row error in three cases: the person has no
 * probation record, the record's regularization status is set but is not "waiting", or the event's
 * occurdate falls before the record's entrydate. validate first collects the person ids of all
 * rows and loads every probation record in one call. It then walks the rows a second time and
 * checks each against that map. Rows without a person are skipped in both passes. An exception on
 * one row is written as that row's error, so the remaining rows are still checked.
 */
package kd.hr.hdm.business.reg.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.reg.domain.service.bill.IRegProbationService;
import kd.hr.hdm.common.reg.enums.RegBusinessStatusEnum;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * @description 试用期关键事件维护导入校验
 */
public class ProbationKeyEventImportValidateHelper extends AbstractValidateHandler {
    private final static Log LOGGER = LogFactory.getLog(ProbationKeyEventImportValidateHelper.class);

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        //后置校验
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // The set removes duplicate persons, so each person is looked up only once even when
        // several rows share them.
        Set<Long> personIdSet = new HashSet<>(billDataList.size());
        for (ImportBillData importBillData : billDataList) {
            Object person = importBillData.getBaseDataJson("person");
            if (HRObjectUtils.isEmpty(person)) {
                continue;
            }
            Long personId = ((JSONObject) person).getLong("id");
            personIdSet.add(personId);
        }
        // A single batch query keyed by person id; persons without a probation record are simply
        // absent from the map, and the second loop reports that case.
        Map<Long, DynamicObject> trailPeriodMap = IRegProbationService.getInstance().getTrailPeriodByPersonId(personIdSet);
        for (ImportBillData importBillData : billDataList) {
            try {
                Object person = importBillData.getBaseDataJson("person");
                if (HRObjectUtils.isEmpty(person)) {
                    continue;
                }
                Long personId = ((JSONObject) person).getLong("id");
                DynamicObject trailPeriod = trailPeriodMap.get(personId);
                if (trailPeriod == null) {
                    String errorMsg = ResManager.loadKDString("该员工不存在试用期，无需维护关键事件。", "ProbationKeyEventImportValidateHelper_0", "hr-hdm-business", new Object[0]);
                    importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
                    continue;
                }
                String regStatus = trailPeriod.getString("regstatus");
                // An empty status passes this check; only a non-empty status other than WAIT_REG
                // blocks the row.
                if (HRStringUtils.isNotEmpty(regStatus) && !RegBusinessStatusEnum.WAIT_REG.getCode().equals(regStatus)) {
                    String errorMsg = ResManager.loadKDString("仅转正状态为“待转正”时才能维护员工的试用期关键事件。", "ProbationKeyEventImportValidateHelper_1", "hr-hdm-business", new Object[0]);
                    importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
                    continue;
                }
                // 关键事件日期不能早于试用期的入职日期
                JSONObject data = (JSONObject) importBillData.getData().get("hdm_regevent");
                // A row without occurdate is accepted without the entry-date comparison.
                Date occurDate = data.getDate("occurdate");
                if (occurDate == null) {
                    continue;
                }
                Date entryDate = trailPeriod.getDate("entrydate");
                // Nothing is logged unless occurdate falls on a day before entrydate.
                if (HRDateTimeUtils.dayBefore(occurDate, entryDate)) {
                    String errorMsg = ResManager.loadKDString("事件日期应晚于或等于入职日期，请重新选择。", "ProbationKeyEventImportValidateHelper_2", "hr-hdm-business", new Object[0]);
                    importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
                }

            } catch (Exception e) {
                // Failures such as a person value that is not a JSONObject or missing hdm_regevent
                // data end up here, so they become row messages instead of aborting the whole
                // import.
                LOGGER.error("ProbationKeyEventImportValidateHelper exception", e);
                importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), e.getMessage());
            }
        }
    }
}
