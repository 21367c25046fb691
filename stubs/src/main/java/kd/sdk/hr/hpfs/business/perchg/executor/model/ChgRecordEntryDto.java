// Stand-in for the platform class kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto: one changed record of a person change.
package kd.sdk.hr.hpfs.business.perchg.executor.model;

import kd.bos.dataentity.entity.DynamicObject;

public class ChgRecordEntryDto {

    private final String chgMode;
    private final String flowType;
    private final Long idBefore;
    private final Long vidBefore;
    private final Long idAfter;
    private final Long vidAfter;
    private final DynamicObject dataDy;

    public ChgRecordEntryDto(String chgMode, String flowType, Long idBefore, Long vidBefore, Long idAfter,
            Long vidAfter, DynamicObject dataDy) {
        this.chgMode = chgMode;
        this.flowType = flowType;
        this.idBefore = idBefore;
        this.vidBefore = vidBefore;
        this.idAfter = idAfter;
        this.vidAfter = vidAfter;
        this.dataDy = dataDy;
    }

    public String getChgMode() {
        return chgMode;
    }

    public String getFlowType() {
        return flowType;
    }

    public Long getIdBefore() {
        return idBefore;
    }

    public Long getVidBefore() {
        return vidBefore;
    }

    public Long getIdAfter() {
        return idAfter;
    }

    public Long getVidAfter() {
        return vidAfter;
    }

    public DynamicObject getDataDy() {
        return dataDy;
    }
}
