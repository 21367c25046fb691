// Stand-in for the platform class kd.hr.hbp.common.model.org.staff.StaffQueryInParam: one staffing query for an employment.
package kd.hr.hbp.common.model.org.staff;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StaffQueryInParam {

    private Long depEmpId;
    private Long dutyWorkRoleId;
    private Date effDate;
    private Long jobId;
    private Long jobLevelId;
    private Long laborRelTypeId;
    private Long orgTeamId;
    private Long personId;
    private boolean update;
    private Map<String, Object> other = new HashMap<>();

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
        return "StaffQueryInParam{depEmpId=" + depEmpId + ", dutyWorkRoleId=" + dutyWorkRoleId + ", effDate=" + effDate
                + ", jobId=" + jobId + ", jobLevelId=" + jobLevelId + ", laborRelTypeId=" + laborRelTypeId
                + ", orgTeamId=" + orgTeamId + ", personId=" + personId + ", update=" + update + ", other=" + other + "}";
    }
}
