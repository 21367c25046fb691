// Stand-in for the platform class kd.hr.hbp.common.model.org.staff.StaffUseInParam: one staffing occupation entry for an employment.
package kd.hr.hbp.common.model.org.staff;

import java.util.Date;
import java.util.Map;

public class StaffUseInParam {

    private Long depEmpId;
    private Long dutyWorkRoleId;
    private Date effDate;
    private Long jobId;
    private Long jobLevelId;
    private Long laborRelTypeId;
    private Long orgTeamId;
    private Long personId;
    private Long bizBillId;
    private String changeEventNumber;
    private Boolean beforeChange;
    private boolean update;
    private Map<String, Object> other;

    public Long getDepEmpId() {
        return depEmpId;
    }

    public void setDepEmpId(Long depEmpId) {
        this.depEmpId = depEmpId;
    }

    public Long getDutyWorkRoleId() {
        return dutyWorkRoleId;
    }

    public void setDutyWorkRoleId(Long dutyWorkRoleId) {
        this.dutyWorkRoleId = dutyWorkRoleId;
    }

    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getJobLevelId() {
        return jobLevelId;
    }

    public void setJobLevelId(Long jobLevelId) {
        this.jobLevelId = jobLevelId;
    }

    public Long getLaborRelTypeId() {
        return laborRelTypeId;
    }

    public void setLaborRelTypeId(Long laborRelTypeId) {
        this.laborRelTypeId = laborRelTypeId;
    }

    public Long getOrgTeamId() {
        return orgTeamId;
    }

    public void setOrgTeamId(Long orgTeamId) {
        this.orgTeamId = orgTeamId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public void setChangeEventNumber(String changeEventNumber) {
        this.changeEventNumber = changeEventNumber;
    }

    public Boolean getBeforeChange() {
        return beforeChange;
    }

    public void setBeforeChange(Boolean beforeChange) {
        this.beforeChange = beforeChange;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }

    @Override
    public String toString() {
        return "StaffUseInParam{depEmpId=" + depEmpId + ", dutyWorkRoleId=" + dutyWorkRoleId + ", effDate=" + effDate
                + ", jobId=" + jobId + ", jobLevelId=" + jobLevelId + ", laborRelTypeId=" + laborRelTypeId
                + ", orgTeamId=" + orgTeamId + ", personId=" + personId + ", bizBillId=" + bizBillId
                + ", changeEventNumber=" + changeEventNumber + ", beforeChange=" + beforeChange + ", update=" + update
                + ", other=" + other + "}";
    }
}
