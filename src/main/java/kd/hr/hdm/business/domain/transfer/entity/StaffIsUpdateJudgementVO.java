/*
 * Decides whether an edit to a transfer bill changes its staffing data, and stores the answer in
 * the isUpdate field. The model constructor first compares the saved bill with the current values:
 * resolved org team id, then job id, then position id, then formatted reality date. Only if none
 * of these differ does it check each configured dynamic dimension field. The two-object
 * constructor runs the per-field isUpdate check over the union of the dynamic dimension fields and
 * mvpField. Both constructors stop comparing at the first difference, and callers read the result
 * through isUpdate().
 */
package kd.hr.hdm.business.domain.transfer.entity;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.transfer.service.external.TransferStaffService;
import kd.hr.hdm.common.transfer.util.ObjectUtils;
import kd.hr.hdm.common.transfer.util.TransferCommonUtil;

import org.apache.commons.lang3.time.DateUtils;

public class StaffIsUpdateJudgementVO {

    private final Log LOGGER = LogFactory.getLog(StaffIsUpdateJudgementVO.class);

    private DynamicObject before;

    private IDataModel model;

    private DynamicObject after;

    /**
     * Reality org, date, job and position fields. getDimensionSet always adds them, so the
     * two-object constructor compares them even when no dynamic dimension is configured.
     */
    List<String> mvpField = Arrays.asList("arealityorg", "realitydate", "arealityjob", "arealityposition");

    /**
     * Starts false and is only ever set to true inside the constructors. setUpdate is the only way
     * to clear it again.
     */
    private boolean isUpdate = false;


    public StaffIsUpdateJudgementVO(DynamicObject before, IDataModel model) {
        this.before = before;
        this.model = model;
        // after is the model's data entity. The org and dynamic dimension comparisons read this
        // entity, while job, position and date are read through model.getValue.
        this.after = model.getDataEntity();

        // 比较原单据与当前模型中的组织、职位、岗位、生效日期，任一不同即需要更新
        long beforeOrgId = TransferStaffService.getInstance().getRealOrgTeamId("arealityorg.id", before);
        DynamicObject beforeJob = before.getDynamicObject("arealityjob");
        DynamicObject beforePosition = before.getDynamicObject("arealityposition");
        Date beforeDate = before.getDate("realitydate");

        // The after side reads arealityorg, arealityjob and arealityposition from the model, the
        // same reality fields that the before side reads.
        long afterOrgId = TransferStaffService.getInstance().getRealOrgTeamId("arealityorg.id", after);
        DynamicObject afterJob = (DynamicObject) model.getValue("arealityjob");
        DynamicObject afterPosition = (DynamicObject) model.getValue("arealityposition");
        Date afterDate = (Date) model.getValue("realitydate");

        // The org is compared as the real org team id resolved by TransferStaffService, not as the
        // raw arealityorg object.
        if (!Objects.equals(beforeOrgId, afterOrgId)) {
            isUpdate = true;
        }
        // A missing job or position counts as id 0. Null on both sides is therefore no change,
        // while null against id 7 is a change.
        long beforeJobId = beforeJob == null ? 0L : beforeJob.getLong("id");
        long afterJobId = afterJob == null ? 0L : afterJob.getLong("id");
        // Each later check runs only while isUpdate is still false, so the first difference ends
        // the comparison.
        if (!isUpdate) {
            if (beforeJobId != afterJobId) {
                isUpdate = true;
            }
        }
        long beforePositionId = beforePosition == null ? 0L : beforePosition.getLong("id");
        long afterPositionId = afterPosition == null ? 0L : afterPosition.getLong("id");
        if (!isUpdate) {
            if (beforePositionId != afterPositionId) {
                isUpdate = true;
            }
        }
        if (!isUpdate) {
            // Dates are compared as TransferCommonUtil.formatDate strings rather than as Date
            // objects, so only what that format keeps is significant.
            if (!TransferCommonUtil.formatDate.apply(beforeDate).equals(TransferCommonUtil.formatDate.apply(afterDate))) {
                isUpdate = true;
            }
        }

        // 动态维度也按同样规则比较
        List<Map<String, String>> dimension = TransferStaffService.getInstance().queryStaffDynamicdimension();
        if (dimension != null && !dimension.isEmpty()) {
            // The lambda writes the isUpdate field; it could not assign a captured local variable.
            // Entries with an empty mapfield are skipped.
            dimension.stream().forEach(item -> {
                String mapField = item.get("mapfield");
                if (!isUpdate && HRStringUtils.isNotEmpty(mapField)) {
                    if (isUpdate(before, after, mapField)) {
                        isUpdate = true;
                    }
                }
            });
        }

    }

    /**
     * Used when both versions are plain entities. model stays null, so getModel returns null for
     * objects built this way.
     */
    public StaffIsUpdateJudgementVO(DynamicObject before, DynamicObject after) {
        this.before = before;
        this.after = after;
        Set<String> dimensionSet = getDimensionSet();
        // HashSet order is unspecified, but the loop only ORs the results, so the order cannot
        // change the answer.
        dimensionSet.forEach(item -> {
            if (!isUpdate && isUpdate(before, after, item)) {
                isUpdate = true;
            }
        });
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    /**
     * Returns true when one field differs between before and after. The field must exist on after,
     * and only the part before the first dot is checked for that. arealityorg is compared by
     * resolved org team id. Any other field is read by mapField; an ORMDesignException is logged
     * and counts as no change. The runtime type of the before value picks the rule: base data or
     * DynamicObject by id, Date by calendar day, String by HRStringUtils.equals, Integer by value.
     * Any other type returns false.
     */
    public boolean isUpdate(DynamicObject before, DynamicObject after, String mapField) {
        // Keys are the top-level property names of after's entity type; if two properties share a
        // name, the later one wins.
        Map<String, IDataEntityProperty> propertyMap = after.getDataEntityType().getProperties().stream()
                .collect(Collectors.toMap(IMetadata::getName, each -> each, (k1, k2) -> k2));

        Object obj1, obj2;
        String dyIdFieldName = mapField + ".id";

        String finallyFiled = mapField.split("\\.")[0];

        if (!after.containsProperty(finallyFiled)) {
            return false;
        }

        if ("arealityorg".equals(mapField)) {
            obj1 = TransferStaffService.getInstance().getRealOrgTeamId("arealityorg.id", before);
            obj2 = TransferStaffService.getInstance().getRealOrgTeamId("arealityorg.id", after);
            return !Objects.equals(obj1, obj2);
        } else {
            try {
                obj1 = before.get(mapField);
                obj2 = after.get(mapField);
            } catch (ORMDesignException e) {
                LOGGER.error("StaffIsUpdateJudgementVO.isUpdate invalid mapField", e);
                return false;
            }
        }

        // Both sides empty means no change, for example both values null.
        if (ObjectUtils.isEmpty(obj1) && ObjectUtils.isEmpty(obj2)) {
            return false;
        }

        IDataEntityProperty iDataEntityProperty = propertyMap.get(mapField);

        if (iDataEntityProperty instanceof BasedataProp) {
            obj1 = obj1 == null ? 0L : obj1;
            obj2 = obj2 == null ? 0L : obj2;
        }

        // Exactly one side empty is a change, for example before holds a value and after is null.
        if (ObjectUtils.isEmpty(obj1) ^ ObjectUtils.isEmpty(obj2)) {
            return true;
        }


        // Compares ids through mapField plus ".id", so arealityjob reads arealityjob.id. Ids 2 and
        // 5 return true.
        if ((obj1 instanceof DynamicObject) || iDataEntityProperty instanceof BasedataProp) {
            if (before.getLong(dyIdFieldName) != after.getLong(dyIdFieldName)) {
                return true;
            }
        }

        if (obj1 instanceof Date) {
            // isSameDay ignores the time of day, so 09:00 and 17:00 on the same date count as
            // unchanged.
            if (!DateUtils.isSameDay(before.getDate(mapField), after.getDate(mapField))) {
                return true;
            }
        }

        if (obj1 instanceof String) {
            if (!HRStringUtils.equals(before.getString(mapField), after.getString(mapField))) {
                return true;
            }
        }

        // Integer is the last typed check and returns its comparison directly. Other types, such
        // as Long or BigDecimal, fall through to false.
        if (obj1 instanceof Integer) {
            return before.getInt(mapField) != after.getInt(mapField);
        }

        return false;
    }

    public DynamicObject getBefore() {
        return before;
    }

    public IDataModel getModel() {
        return model;
    }

    public DynamicObject getAfter() {
        return after;
    }

    public List<String> getMvpField() {
        return mvpField;
    }

    /**
     * 获取动态维度和系统维度的集合
     *
     * @return 获取动态维度和系统维度的集合
     */
    public final Set<String> getDimensionSet() {
        // The method is final, so a subclass cannot override it and change what the two-object
        // constructor calls.
        List<Map<String, String>> dimension = TransferStaffService.getInstance().queryStaffDynamicdimension();
        // Because this is a set, a mapfield that also appears in mvpField is compared only once.
        Set<String> dimensionSet = new HashSet<>(16);
        if (dimension == null || dimension.isEmpty()) {
            dimensionSet.addAll(mvpField);
            return dimensionSet;
        }
        dimension.stream().forEach(item -> {
            String mapField = item.get("mapfield");
            dimensionSet.add(mapField);
        });
        dimensionSet.addAll(mvpField);
        return dimensionSet;
    }

    public void setBefore(DynamicObject before) {
        this.before = before;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setAfter(DynamicObject after) {
        this.after = after;
    }

    public void setMvpField(List<String> mvpField) {
        this.mvpField = mvpField;
    }

    public void setUpdate(boolean update) {
        isUpdate = update;
    }
}
