package kd.hr.hdm.business.reg.domain.service.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.reg.domain.service.ServiceFactory;

/**
 * hr-hdm-business
 * 批量转正单服务；批量转正单下的转正单以 mid 指向批量转正单
 */
public interface IBatchRegBillService {

    /**
     * 获取实例
     * @return 批量转正单服务 IBatchRegBillService
     */
    static IBatchRegBillService getInstance() {
        // The implementation is found by the key "IBatchRegBillService" in ServiceFactory.
        return ServiceFactory.getService(IBatchRegBillService.class);
    }

    DynamicObject queryOne(String selectProperties, long id);

    DynamicObject[] query(String selectProperties, QFilter[] filters);

    void update(DynamicObject[] batchRegBills);
}
