package kd.hr.hdm.business.domain.transfer.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 批量调动单仓储（hdm_transferbatch，分录 entryentity）
 */
public class TransferBatchRepository {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hdm_transferbatch");
    private static final TransferBatchRepository INSTANCE = new TransferBatchRepository();

    private TransferBatchRepository() {
    }

    public static TransferBatchRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 按主键查询批量调动单，查不到时返回null
     */
    public DynamicObject queryOne(String selectFields, long id) {
        return SERVICE_HELPER.queryOne(selectFields, id);
    }

    /**
     * 保存批量调动单（表头及分录）
     */
    public void update(DynamicObject batchBill) {
        SERVICE_HELPER.updateOne(batchBill);
    }
}
