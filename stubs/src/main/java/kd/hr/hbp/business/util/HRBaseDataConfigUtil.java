// Stand-in for the platform class kd.hr.hbp.business.util.HRBaseDataConfigUtil: the HR shared-service switch is the setting row hbp_basedataconfig.openhrssc, off when absent.
package kd.hr.hbp.business.util;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDataConfigUtil {

    public static boolean getOpenhrssc() {
        return new HRBaseServiceHelper("hbp_basedataconfig").isExists(new QFilter("openhrssc", "=", Boolean.TRUE).toArray());
    }
}
