/*
 * Singleton access to transfer bills in hdm_transferbasebill through one shared helper. It offers
 * plain query and save pass-throughs, batch saves that call the single-bill update once per
 * element, and a lookup of bills whose employment record is still in the transfer flow.
 */
package kd.hr.hdm.business.domain.transfer.repository;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.common.transfer.enums.TransferOriginatorEnum;
import kd.hr.hdm.common.transfer.enums.TransferStatusEnum;

/**
 * 调动单仓储（hdm_transferbasebill）
 */
public class TransferBillRepository {

    private static final String ENTITY = "hdm_transferbasebill";

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(ENTITY);

    private static final TransferBillRepository INSTANCE = new TransferBillRepository();

    private TransferBillRepository() {
    }

    public static TransferBillRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return HELPER.query(selectFields, filters);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return HELPER.queryOne(selectFields, pk);
    }

    public void update(DynamicObject bill) {
        HELPER.updateOne(bill);
    }

    public void batchUpdate(List<DynamicObject> bills) {
        // One updateOne per bill rather than one batched write; an empty list writes nothing, and
        // a failure stops the loop with the remaining bills unsaved.
        bills.forEach(this::update);
    }

    public void batchSave(DynamicObject[] bills) {
        Arrays.stream(bills).forEach(this::update);
    }

    /**
     * 查询员工（任职经历）仍处于调动流程中的调动单：调动中、待生效，或待调动且不是员工本人发起的。
     */
    public DynamicObjectCollection getSubmitTransferBillById(List<Long> depempIds) {
        QFilter inFlow = new QFilter("transferstatus", "in", new String[]{TransferStatusEnum.TRANSFERING.getStatus(),
                TransferStatusEnum.TO_EFFECT.getStatus()});
        // Example: a bill with transferstatus "0" matches only when its originator differs from
        // MY, while TRANSFERING or TO_EFFECT bills match whatever the originator.
        QFilter waiting = new QFilter("transferstatus", "=", "0")
                .and(new QFilter("originator", "!=", TransferOriginatorEnum.MY.getOriginator()));
        DynamicObject[] bills = HELPER.query("id,billno,bdepemp,transfertype,mid.billno",
                new QFilter[]{new QFilter("bdepemp", "in", depempIds), inFlow.or(waiting)});
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(Arrays.asList(bills));
        return result;
    }
}
