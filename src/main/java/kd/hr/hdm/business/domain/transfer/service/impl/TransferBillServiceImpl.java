/*
 * Serves transfer bill reads and writes by delegating to TransferBillRepository. It adds a few
 * derived steps: finding other in-flow bills for the same employment records, and copying
 * organisation fields into target and source slots. setAMainOrg calls setAHrBu for each bill
 * before it reads ahrbu, so amainorg always gets the freshly copied value. Organisation relations
 * come from PersonExternalService.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.domain.transfer.service.external.PersonExternalService;

/**
 * 调动单本体服务实现，读写都经由 TransferBillRepository。
 */
public class TransferBillServiceImpl implements ITransferBillService {

    /**
     * Logs how many other in-flow bills were found.
     */
    private static final Log LOGGER = LogFactory.getLog(TransferBillServiceImpl.class);

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return TransferBillRepository.getInstance().query(selectFields, filters);
    }

    @Override
    public DynamicObject queryOne(String selectFields, Object pk) {
        return TransferBillRepository.getInstance().queryOne(selectFields, pk);
    }

    @Override
    public void update(List<DynamicObject> transferBills) {
        TransferBillRepository.getInstance().batchUpdate(transferBills);
    }

    /**
     * Returns the stored in-flow bills for the same employment records, minus the bills passed in.
     * It always returns a new collection, which is empty when nothing else is in flow.
     */
    @Override
    public DynamicObjectCollection getSubmitTransferBillById(List<DynamicObject> transferBills) {
        // The lookup is by employment record, so it also finds the passed bills themselves, which
        // are removed below.
        List<Long> depempIds = transferBills.stream().map(bill -> bill.getLong("bdepemp.id")).collect(Collectors.toList());
        List<Long> billIds = transferBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection inFlow = TransferBillRepository.getInstance().getSubmitTransferBillById(depempIds);
        // The bills under validation are themselves in the store; they never block themselves.
        DynamicObjectCollection others = new DynamicObjectCollection();
        // For example, if bills 10 and 11 are passed in and the store has bills 10 and 12 in flow,
        // the result holds only bill 12.
        others.addAll(inFlow.stream().filter(bill -> !billIds.contains(bill.getLong("id"))).collect(Collectors.toList()));
        LOGGER.info("getSubmitTransferBillById found {} bills.", others.size());
        return others;
    }

    @Override
    public Map<String, Object> getEmpOrgrel(long depempId) {
        return PersonExternalService.getInstance().invokeGetEmpOrgrel(depempId);
    }

    /**
     * Copies the value as is, so a null ajoborg leaves ahrbu null.
     */
    @Override
    public void setAHrBu(DynamicObject transferBill) {
        // The target HR business unit is the HR organisation of the target job.
        transferBill.set("ahrbu", transferBill.get("ajoborg"));
    }

    @Override
    public void setBMainOrg(DynamicObject transferBill) {
        // The source main organisation takes the source HR business unit value unchanged.
        transferBill.set("bmainorg", transferBill.get("bhrbu"));
    }

    @Override
    public void setAMainOrg(List<DynamicObject> transferBills) {
        // The order inside the loop matters. If amainorg were set before setAHrBu, it would take
        // the old ahrbu value.
        transferBills.forEach(bill -> {
            setAHrBu(bill);
            bill.set("amainorg", bill.get("ahrbu"));
        });
    }
}
