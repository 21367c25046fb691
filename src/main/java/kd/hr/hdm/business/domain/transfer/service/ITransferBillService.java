/*
 * Contract for reading and saving transfer bills and for filling in their org fields: the target
 * HR business unit and the source and target main orgs. Note the shapes: saving and setAMainOrg
 * take lists, the other setters take one bill, and getSubmitTransferBillById starts from bills,
 * not employment ids.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 调动单本体服务
 */
public interface ITransferBillService {

    /**
     * Resolution is left to HdmDomainServiceFactory on every call; the interface keeps no
     * reference of its own.
     */
    static ITransferBillService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferBillService.class);
    }

    /**
     * 查询调动单
     */
    DynamicObject[] query(String selectFields, QFilter[] filters);

    /**
     * 按主键查询调动单
     */
    DynamicObject queryOne(String selectFields, Object pk);

    /**
     * 保存调动单
     */
    void update(List<DynamicObject> transferBills);

    /**
     * 查询与传入单据同一任职经历、仍处于调动流程中的其他调动单（不含传入单据本身）
     */
    DynamicObjectCollection getSubmitTransferBillById(List<DynamicObject> transferBills);

    /**
     * 查询任职经历的组织关系（含 startdate）
     */
    Map<String, Object> getEmpOrgrel(long depempId);

    /**
     * 设置调动目的人力业务单元
     */
    void setAHrBu(DynamicObject transferBill);

    /**
     * 设置调出方主组织
     */
    void setBMainOrg(DynamicObject transferBill);

    /**
     * 设置调入方主组织
     */
    void setAMainOrg(List<DynamicObject> transferBills);
}
