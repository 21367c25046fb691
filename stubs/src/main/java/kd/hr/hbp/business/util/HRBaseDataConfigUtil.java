// Stand-in for the platform class kd.hr.hbp.business.util.HRBaseDataConfigUtil: the HR shared service is switched off.
package kd.hr.hbp.business.util;

public class HRBaseDataConfigUtil {

    public static boolean getOpenhrssc() {
        return false;
    }
}
