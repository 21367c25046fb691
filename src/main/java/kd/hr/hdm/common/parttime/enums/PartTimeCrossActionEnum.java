package kd.hr.hdm.common.parttime.enums;

/**
 * Personnel actions that cross a part-time application. The actions themselves come from the
 * cross-validation service, so no constant is declared here.
 */
public enum PartTimeCrossActionEnum {
    ;

    private final String name;

    PartTimeCrossActionEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
