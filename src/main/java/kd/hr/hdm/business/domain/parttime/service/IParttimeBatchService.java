/*
 * Contract for batch part-time bills; getInstance returns whatever ParttimeServiceFactory supplies
 * for this interface type, so callers never name an implementation class.
 */
package kd.hr.hdm.business.domain.parttime.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.parttime.ParttimeServiceFactory;

/**
 * 批量兼职单服务
 *
 */
public interface IParttimeBatchService {

    static IParttimeBatchService getInstance() {
        return ParttimeServiceFactory.getService(IParttimeBatchService.class);
    }

    DynamicObject queryOne(String fields, long id);

    DynamicObject[] query(String fields, QFilter[] qFilters);

    /**
     * Saves one bill object; callers holding several bills call it once per bill.
     */
    void update(DynamicObject dy);

    /** 删除前：以当前应用执行删除操作 */
    void beforeValidateDelete(AbstractFormPlugin formPlugin, BeforeDoOperationEventArgs args, String billStatus);
}
