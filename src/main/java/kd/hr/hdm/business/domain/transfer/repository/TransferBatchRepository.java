/*
 * Bridges a batch transfer bill and its entries, which are stored as separate transfer bills.
 * Reading loads the header, copies each linked bill's own fields into the entry-named fields and
 * makes those bills the entry collection. Saving copies the fields back and writes the bills
 * before the header.
 */
package kd.hr.hdm.business.domain.transfer.repository;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 批量调动单仓储（hdm_transferbatch）；分录 entryentity 是 mid 为该批量单的调动单（hdm_transferbasebill），
 * 分录的 ebillno、entrybillstatus、entryauditstatus 即调动单的 billno、billstatus、auditstatus
 */
public class TransferBatchRepository {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hdm_transferbatch");
    private static final HRBaseServiceHelper BILL_HELPER = new HRBaseServiceHelper("hdm_transferbasebill");
    /**
     * Each pair is {entry field, bill field}; queryOne copies right to left and update left to
     * right, so a pair added here is kept in step both ways.
     */
    private static final String[][] ENTRY_FIELDS = {{"ebillno", "billno"}, {"entrybillstatus", "billstatus"}, {"entryauditstatus", "auditstatus"}};
    private static final TransferBatchRepository INSTANCE = new TransferBatchRepository();

    private TransferBatchRepository() {
    }

    public static TransferBatchRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 按主键查询批量调动单，分录为其调动单的当前数据，查不到时返回null
     */
    public DynamicObject queryOne(String selectFields, long id) {
        DynamicObject batchBill = SERVICE_HELPER.queryOne(selectFields, id);
        if (batchBill != null) {
            DynamicObject[] bills = BILL_HELPER.loadDynamicObjectArray(new QFilter("mid", "=", id).toArray());
            for (DynamicObject bill : bills) {
                for (String[] fields : ENTRY_FIELDS) {
                    bill.set(fields[0], bill.get(fields[1]));
                }
            }
            // Clearing first drops any stored entry rows in favour of the loaded bills; with no
            // bill under this mid, the collection ends up empty.
            batchBill.getDynamicObjectCollection("entryentity").clear();
            batchBill.getDynamicObjectCollection("entryentity").addAll(Arrays.asList(bills));
        }
        return batchBill;
    }

    /**
     * 保存批量调动单（表头及分录，分录即其调动单）
     */
    public void update(DynamicObject batchBill) {
        DynamicObject[] bills = batchBill.getDynamicObjectCollection("entryentity").toArray(new DynamicObject[0]);
        for (DynamicObject bill : bills) {
            for (String[] fields : ENTRY_FIELDS) {
                bill.set(fields[1], bill.get(fields[0]));
            }
        }
        // Bills are written first; if their update throws, the header is not saved.
        BILL_HELPER.update(bills);
        SERVICE_HELPER.updateOne(batchBill);
    }
}
