// Stand-in for the platform class kd.hr.hpfs.business.domain.repository.config.DevParamConfigRepository: reads a development parameter row ("hpfs_devparamconfig", by "businesskey") from the in-memory store.
package kd.hr.hpfs.business.domain.repository.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DevParamConfigRepository {

    public static DynamicObject queryConfigByBusinessKey(String businessKey) {
        return new HRBaseServiceHelper("hpfs_devparamconfig").queryOne("businesskey,businessvalue",
                new QFilter("businesskey", "=", businessKey));
    }
}
