// Stand-in for the platform class kd.sdk.hr.hpfs.business.service.impl.PerSaveSuccessService: after a successful person save, the change gets a record id.
package kd.sdk.hr.hpfs.business.service.impl;

import java.util.Map;

import kd.bos.orm.ORM;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;

public class PerSaveSuccessService {

    public void doIfPerSaveSuccessOperate(PerChgBizInfoNew info, Map<String, Object> saveResult) {
        if (saveResult != null && Boolean.TRUE.equals(saveResult.get("success"))) {
            info.setChgRecordId(ORM.create().genLongId("hpfs_chgrecord"));
        }
    }
}
