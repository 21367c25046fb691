// Stand-in for the platform class kd.sdk.hr.hpfs.utils.HpfsSetSysAndEnddateUtils: the module's handlers set these dates themselves, so nothing is done here.
package kd.sdk.hr.hpfs.utils;

import java.util.List;

import kd.sdk.hr.common.bean.PerChgBizInfoNew;

public class HpfsSetSysAndEnddateUtils {

    public static void setSysDateAndEnddate(List<PerChgBizInfoNew> infos) {
    }
}
