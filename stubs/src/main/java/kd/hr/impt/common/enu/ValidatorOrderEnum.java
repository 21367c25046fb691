// Stand-in for the platform class kd.hr.impt.common.enu.ValidatorOrderEnum: when an import validator runs.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    AFTER
}
