// Stand-in for the platform class kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum: the change modes of a person-change record.
package kd.sdk.hr.hpfs.business.perchg.executor.enums;

public enum ChgModeEnum {
    ADD_NEW("0"), MODIFY("1"), INVALID("2"), UNCHANGED("4");

    private final String chgMode;

    ChgModeEnum(String chgMode) {
        this.chgMode = chgMode;
    }

    public String getChgMode() {
        return chgMode;
    }
}
