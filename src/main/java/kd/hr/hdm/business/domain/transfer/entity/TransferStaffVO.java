/*
 * Reads a transfer bill into ids for person, employment, org, position, job, labor relation type
 * and effective date. It keeps both the reality (after-transfer) values and the b-prefixed
 * (before-transfer) values, and turns them into staff query and staff use parameters.
 * genStaffQueryInParam builds one query parameter. Each of the four gen...StaffParam methods
 * returns a Function that, when applied, appends one StaffUseInParam to the given StaffUseParam's
 * list and returns that same object. The In variants use the reality ids, change event 1050_S and
 * the dimension map. The Out variants use the b-prefixed ids, 1070_S and no dimension map. New and
 * Old differ only in beforeChange.
 */
package kd.hr.hdm.business.domain.transfer.entity;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;
import kd.hr.hbp.common.model.org.staff.StaffUseParam;
import kd.hr.hdm.business.domain.transfer.service.external.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferStaffEnum;

public class TransferStaffVO {

    /**
     * Not read from the bill; it stays null until setCandidateId is called.
     */
    private Long candidateId;

    // 调出变动事件 1070_S
    private final static String OUTSUBMIT_CHANGEEVENT_NUMBER = "1070_S";
    // 内部调入变动事件  1050_S
    private final static String INSUBMIT_CHANGEEVENT_NUMBER = "1050_S";
    // 业务单据id
    private Long bizBillId;
    // 修改前标记
    private Boolean beforeChange;
    // 查询参数
    private Long personId;
    private Long depEmpId;
    private Long orgTeamId;
    private Long dutyWorkRoleId;
    private Long jobId;
    private Long jobLevelId;
    private Long laborRelTypeId;
    private Date effDate;


    // 原任职经历
    private Long bJobId;
    private Long bDutyWorkRoleId;
    private Long bOrgTeamId;
    private Long bJobLevelId;

    // 是否更新任职经历
    private boolean isUpdate;

    /**
     * The bill's person and bdepemp must be set, because getLong is called on them directly. The
     * org id comes from TransferStaffService.getRealOrgTeamId rather than from the raw arealityorg
     * id.
     */
    public TransferStaffVO(DynamicObject transferBill) {
        this.personId = transferBill.getDynamicObject("person").getLong("id");
        this.depEmpId = transferBill.getDynamicObject("bdepemp").getLong("id");
        this.orgTeamId = TransferStaffService.getInstance().getRealOrgTeamId("arealityorg.id", transferBill);
        // arealityposition supplies the duty work role id; bposition supplies the original one
        // further down.
        this.dutyWorkRoleId = Optional.ofNullable(transferBill.getLong("arealityposition.id")).orElseGet(() -> 0L);
        this.jobId = Optional.ofNullable(transferBill.getLong("arealityjob.id")).orElseGet(() -> 0L);
        // Job level is not read from the bill: both the new and the original level ids are fixed
        // at 0L.
        this.jobLevelId = 0L;
        this.laborRelTypeId = transferBill.getLong("laborreltype.id");
        // realitydate becomes the effective date for both new and original entries built from this
        // object.
        this.effDate = transferBill.getDate("realitydate");
        this.bizBillId = transferBill.getLong("id");
        this.bJobId = Optional.ofNullable(transferBill.getLong("bjob.id")).orElseGet(() -> 0L);
        this.bJobLevelId = 0L;
        this.bDutyWorkRoleId = Optional.ofNullable(transferBill.getLong("bposition.id")).orElseGet(() -> 0L);
        this.bOrgTeamId = Optional.ofNullable(transferBill.getLong("borg.id")).orElseGet(() -> 0L);
    }


    public Long getPersonId() {
        return personId;
    }

    public Long getDepEmpId() {
        return depEmpId;
    }

    public Long getOrgTeamId() {
        return orgTeamId;
    }

    public Long getDutyWorkRoleId() {
        return dutyWorkRoleId;
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getJobLevelId() {
        return jobLevelId;
    }

    public Long getLaborRelTypeId() {
        return laborRelTypeId;
    }

    public Date getEffDate() {
        return effDate;
    }


    public Long getCandidateId() {
        return candidateId;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public Boolean getBeforeChange() {
        return beforeChange;
    }

    public Long getbJobId() {
        return bJobId;
    }

    public Long getbDutyWorkRoleId() {
        return bDutyWorkRoleId;
    }

    public Long getbOrgTeamId() {
        return bOrgTeamId;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setCandidateId(Long candidateId) {
        this.candidateId = candidateId;
    }

    public void setBeforeChange(Boolean beforeChange) {
        this.beforeChange = beforeChange;
    }

    public Long getbJobLevelId() {
        return bJobLevelId;
    }

    /**
     * 获取使用员工的key
     *
     * @return 获取使用员工的key
     */
    public static String getQueryStaffKey(DynamicObject transferBill) {
        // Prefixes the bdepemp id with D, so id 1001 gives D1001. The call fails if bdepemp is
        // null.
        return String.format("D%s", transferBill.getDynamicObject("bdepemp").get("id").toString());
    }


    /**
     * 生成员工查询参数
     *
     * @return 员工查询参数
     */
    public StaffQueryInParam genStaffQueryInParam(String condition, DynamicObject transferbill, List<Map<String, String>> dimension) {
        StaffQueryInParam staffQueryInParam = new StaffQueryInParam();
        // Values come from a fresh object built from transferbill, not from this instance's
        // fields.
        TransferStaffVO transferStaffVO = new TransferStaffVO(transferbill);
        staffQueryInParam.setDepEmpId(transferStaffVO.getDepEmpId());
        staffQueryInParam.setDutyWorkRoleId(transferStaffVO.getDutyWorkRoleId());
        staffQueryInParam.setEffDate(transferStaffVO.getEffDate());
        staffQueryInParam.setJobId(transferStaffVO.getJobId());
        staffQueryInParam.setJobLevelId(transferStaffVO.getJobLevelId());
        staffQueryInParam.setLaborRelTypeId(transferStaffVO.getLaborRelTypeId());
        staffQueryInParam.setOrgTeamId(transferStaffVO.getOrgTeamId());
        staffQueryInParam.setPersonId(transferStaffVO.getPersonId());
        // The other map goes from staffdimension to the bill's value for mapfield. For example,
        // {staffdimension=x, mapfield=y} puts x mapped to the value of y. With no dimensions,
        // setOther is not called.
        if (dimension != null && !dimension.isEmpty()) {
            Map<String, Object> other = Maps.newHashMapWithExpectedSize(dimension.size());
            dimension.stream().forEach(item -> {
                other.put(item.get("staffdimension"),
                        TransferStaffService.getInstance().getDimensionValue(item.get("mapfield"), transferbill));
            });
            staffQueryInParam.setOther(other);
        }
        // Only a condition equal to the UPDATE enum name sets update to true. condition must not
        // be null.
        boolean update = condition.equals(TransferStaffEnum.UPDATE.name());
        staffQueryInParam.setUpdate(update);
        return staffQueryInParam;
    }

    /**
     * 生成使用员工的参数，原样返回传入的参数
     *
     * @return 使用员工的参数
     */
    public StaffUseParam genStaffUseParam(DynamicObject transferbill, StaffUseParam staffUseParam) {
        // transferbill is not read.
        return staffUseParam;
    }

    /**
     * 生成新的内部调岗时候的新任职经历
     *
     * @return 追加使用员工参数的函数
     */
    public Function<StaffUseParam, StaffUseParam> genNewTransferInStaffParam(DynamicObject transferBill, boolean isUpdate, List<Map<String, String>> dimension) {

        // The bill is read when the function is applied, not when it is created, so later edits to
        // transferBill are picked up.
        return (StaffUseParam staffUseParam) -> {
            TransferStaffVO transferStaffVO = new TransferStaffVO(transferBill);
            // The list comes from the passed StaffUseParam and must be non-null and modifiable,
            // because one entry is appended to it.
            List<StaffUseInParam> staffUseInParamList = staffUseParam.getStaffUseInParamList();
            StaffUseInParam staffUseInParam = new StaffUseInParam();
            staffUseInParam.setDepEmpId(transferStaffVO.getDepEmpId());
            staffUseInParam.setDutyWorkRoleId(transferStaffVO.getDutyWorkRoleId());
            staffUseInParam.setEffDate(transferStaffVO.getEffDate());
            staffUseInParam.setJobId(transferStaffVO.getJobId());
            staffUseInParam.setJobLevelId(transferStaffVO.getJobLevelId());
            staffUseInParam.setLaborRelTypeId(transferStaffVO.getLaborRelTypeId());
            staffUseInParam.setOrgTeamId(transferStaffVO.getOrgTeamId());
            staffUseInParam.setPersonId(transferStaffVO.getPersonId());
            staffUseInParam.setBizBillId(transferStaffVO.getBizBillId());
            // beforeChange false marks this as the entry built for the new record.
            staffUseInParam.setChangeEventNumber(INSUBMIT_CHANGEEVENT_NUMBER);
            staffUseInParam.setBeforeChange(Boolean.FALSE);
            staffUseInParam.setUpdate(isUpdate);
            // Only the In builders attach dimension values.
            setDimensionInfo(transferBill, staffUseInParam, dimension);
            staffUseInParamList.add(staffUseInParam);
            return staffUseParam;
        };
    }

    /**
     * 生成新的外部转内部时候的新任职经历
     *
     * @return 追加使用员工参数的函数
     */
    public Function<StaffUseParam, StaffUseParam> genNewTransferOutStaffParam(DynamicObject transferBill, boolean isUpdate) {

        // When these functions are composed with andThen, for example old.andThen(newer), the list
        // receives two entries in the order of application.
        return (StaffUseParam staffUseParam) -> {
            TransferStaffVO transferStaffVO = new TransferStaffVO(transferBill);
            List<StaffUseInParam> staffUseInParamList = staffUseParam.getStaffUseInParamList();
            StaffUseInParam staffUseInParam = new StaffUseInParam();
            staffUseInParam.setDepEmpId(transferStaffVO.getDepEmpId());
            // Position, job, level and org come from the original ids. Person, employment, labor
            // type and effective date are the same as in the In builders.
            staffUseInParam.setDutyWorkRoleId(transferStaffVO.getbDutyWorkRoleId());
            staffUseInParam.setEffDate(transferStaffVO.getEffDate());
            staffUseInParam.setJobId(transferStaffVO.getbJobId());
            staffUseInParam.setJobLevelId(transferStaffVO.getbJobLevelId());
            staffUseInParam.setLaborRelTypeId(transferStaffVO.getLaborRelTypeId());
            staffUseInParam.setOrgTeamId(transferStaffVO.getbOrgTeamId());
            staffUseInParam.setPersonId(transferStaffVO.getPersonId());
            staffUseInParam.setBizBillId(transferStaffVO.getBizBillId());
            staffUseInParam.setChangeEventNumber(OUTSUBMIT_CHANGEEVENT_NUMBER);
            staffUseInParam.setBeforeChange(Boolean.FALSE);
            staffUseInParam.setUpdate(isUpdate);
            staffUseInParamList.add(staffUseInParam);
            return staffUseParam;
        };
    }


    /**
     * 生成旧的内部调岗时候的旧任职经历
     *
     * @return 追加使用员工参数的函数
     */
    public Function<StaffUseParam, StaffUseParam> genOldTransferInStaffParam(DynamicObject transferBill, boolean isUpdate, List<Map<String, String>> dimension) {

        // Identical to genNewTransferInStaffParam except that beforeChange is TRUE.
        return (StaffUseParam staffUseParam) -> {
            TransferStaffVO transferStaffVO = new TransferStaffVO(transferBill);
            List<StaffUseInParam> staffUseInParamList = staffUseParam.getStaffUseInParamList();
            StaffUseInParam staffUseInParam = new StaffUseInParam();
            staffUseInParam.setDepEmpId(transferStaffVO.getDepEmpId());
            staffUseInParam.setDutyWorkRoleId(transferStaffVO.getDutyWorkRoleId());
            staffUseInParam.setEffDate(transferStaffVO.getEffDate());
            staffUseInParam.setJobId(transferStaffVO.getJobId());
            staffUseInParam.setJobLevelId(transferStaffVO.getJobLevelId());
            staffUseInParam.setLaborRelTypeId(transferStaffVO.getLaborRelTypeId());
            staffUseInParam.setOrgTeamId(transferStaffVO.getOrgTeamId());
            staffUseInParam.setPersonId(transferStaffVO.getPersonId());
            staffUseInParam.setBizBillId(transferStaffVO.getBizBillId());
            staffUseInParam.setChangeEventNumber(INSUBMIT_CHANGEEVENT_NUMBER);
            staffUseInParam.setUpdate(isUpdate);
            // true则使用旧任职经历参数
            staffUseInParam.setBeforeChange(Boolean.TRUE);
            setDimensionInfo(transferBill, staffUseInParam, dimension);
            staffUseInParamList.add(staffUseInParam);
            return staffUseParam;
        };
    }


    /**
     * Shared by both In builders. A later dimension with the same staffdimension key overwrites an
     * earlier one.
     */
    private void setDimensionInfo(DynamicObject transferBill, StaffUseInParam staffUseInParam, List<Map<String, String>> dimension) {
        if (dimension != null && !dimension.isEmpty()) {
            Map<String, Object> other = Maps.newHashMapWithExpectedSize(dimension.size());
            dimension.stream().forEach(item -> {
                other.put(item.get("staffdimension"),
                        TransferStaffService.getInstance().getDimensionValue(item.get("mapfield"), transferBill));
            });
            staffUseInParam.setOther(other);
        }
    }


    /**
     * 生成旧的外部转内部时候的旧任职经历
     *
     * @return 追加使用员工参数的函数
     */
    public Function<StaffUseParam, StaffUseParam> genOldTransferOutStaffParam(DynamicObject transferBill, boolean isUpdate) {

        // Identical to genNewTransferOutStaffParam except that beforeChange is TRUE.
        return (StaffUseParam staffUseParam) -> {
            TransferStaffVO transferStaffVO = new TransferStaffVO(transferBill);
            List<StaffUseInParam> staffUseInParamList = staffUseParam.getStaffUseInParamList();
            StaffUseInParam staffUseInParam = new StaffUseInParam();
            staffUseInParam.setDepEmpId(transferStaffVO.getDepEmpId());
            staffUseInParam.setDutyWorkRoleId(transferStaffVO.getbDutyWorkRoleId());
            staffUseInParam.setEffDate(transferStaffVO.getEffDate());
            staffUseInParam.setJobId(transferStaffVO.getbJobId());
            staffUseInParam.setJobLevelId(transferStaffVO.getbJobLevelId());
            staffUseInParam.setLaborRelTypeId(transferStaffVO.getLaborRelTypeId());
            staffUseInParam.setOrgTeamId(transferStaffVO.getbOrgTeamId());
            staffUseInParam.setPersonId(transferStaffVO.getPersonId());
            staffUseInParam.setBizBillId(transferStaffVO.getBizBillId());
            staffUseInParam.setChangeEventNumber(OUTSUBMIT_CHANGEEVENT_NUMBER);
            staffUseInParam.setBeforeChange(Boolean.TRUE);
            staffUseInParam.setUpdate(isUpdate);
            staffUseInParamList.add(staffUseInParam);
            return staffUseParam;
        };
    }


}
