/*
 * Passes every batch-regularisation bill read and update straight to one helper bound to the
 * hdm_batchreg entity, adding no filtering, checks or caching of its own.
 */
package kd.hr.hdm.business.reg.domain.service.impl.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.reg.domain.service.bill.IBatchRegBillService;

/**
 * hr-hdm-business
 * 批量转正单（hdm_batchreg）服务
 */
public class BatchRegBillServiceImpl implements IBatchRegBillService {

    /**
     * One static helper serves all instances, so each call below goes to the same entity.
     */
    private static final HRBaseServiceHelper BATCH_REG_HELPER = new HRBaseServiceHelper("hdm_batchreg");

    @Override
    public DynamicObject queryOne(String selectProperties, long id) {
        return BATCH_REG_HELPER.queryOne(selectProperties, id);
    }

    @Override
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BATCH_REG_HELPER.query(selectProperties, filters);
    }

    @Override
    public void update(DynamicObject[] batchRegBills) {
        BATCH_REG_HELPER.update(batchRegBills);
    }
}
