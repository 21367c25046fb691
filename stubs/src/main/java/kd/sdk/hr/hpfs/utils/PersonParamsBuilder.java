// Stand-in for the platform class kd.sdk.hr.hpfs.utils.PersonParamsBuilder: builds the person-change data of each bill from the bill and its file in the in-memory store.
package kd.sdk.hr.hpfs.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.common.bean.DepempBean;
import kd.sdk.hr.common.bean.EmpBean;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.common.bean.PersonBean;
import kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

public class PersonParamsBuilder {

    /**
     * Entities of an employment (depemp): a new one is added for all of them when "ba_d_chgtype" is ADD_NEW, and the
     * rows of the employment "bdepemp" are ended when "bb_d_chgtype" is INVALID.
     */
    private static final String[] DEPEMP_ENTITIES = {"hrpi_depemp", "hrpi_empposorgrel", "hrpi_emporgrelall"};

    /**
     * For each info: the bill (read back from the store by billSource and billId), the person, employee and
     * employment the change ends with (from the file "b_ermanfile"), one UNCHANGED record of the file, INVALID records
     * of the ended employment's rows (business status "2") and a new employment when the bill asks for them, and
     * person params {"data": [{"hisDyns": ...}], ...} holding those records, so they are written back as changed.
     */
    public void validParamsAndBuildParams(List<PerChgBizInfoNew> infos) {
        for (PerChgBizInfoNew info : infos) {
            DynamicObject bill = info.getBillSource() == null ? null
                    : new HRBaseServiceHelper(info.getBillSource()).queryOne(info.getBillId());
            info.setDy(bill);
            long fileId = bill == null ? 0L : bill.getLong("b_ermanfile");
            DynamicObject file = fileId == 0L ? null : new HRBaseServiceHelper("hspm_ermanfile").queryOne(fileId);
            Long personId = file != null ? Long.valueOf(file.getLong("person"))
                    : bill == null ? null : Long.valueOf(bill.getLong("person"));
            Long employeeId = file == null ? null : file.getLong("employee");
            Long depempId = file == null ? null : file.getLong("depemp");
            boolean newDepemp = bill != null
                    && ChgModeEnum.ADD_NEW.getChgMode().equals(bill.getString("ba_d_chgtype"));
            if (newDepemp) {
                depempId = ORM.create().genLongId("hrpi_depemp");
            }
            boolean endDepemp = bill != null
                    && ChgModeEnum.INVALID.getChgMode().equals(bill.getString("bb_d_chgtype"));
            Date effectiveDate = info.getEffectivedate() != null || bill == null ? info.getEffectivedate()
                    : bill.getDate("b_effectivedate");
            info.getPersonList().add(new PersonBean(personId));
            info.getEmpList().add(new EmpBean(employeeId));
            info.getDepempList().add(new DepempBean(depempId, file == null ? null : fileId));

            List<Map<String, Object>> data = new ArrayList<>();
            List<ChgRecordEntryDto> files = new ArrayList<>();
            if (file != null) {
                files.add(new ChgRecordEntryDto(ChgModeEnum.UNCHANGED.getChgMode(),
                        ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), fileId, fileId, fileId, fileId, file));
            }
            info.getEntityRecord().put("hspm_ermanfile", files);
            for (String entity : DEPEMP_ENTITIES) {
                info.getEntityRecord().put(entity, new ArrayList<>());
                if (endDepemp) {
                    QFilter ofDepemp = new QFilter("hrpi_depemp".equals(entity) ? "id" : "depemp", "=", bill.getLong("bdepemp"));
                    DynamicObjectCollection hisDyns = new DynamicObjectCollection();
                    for (DynamicObject row : new HRBaseServiceHelper(entity).query("", ofDepemp.toArray())) {
                        row.set("businessstatus", "2");
                        ChgRecordHelper.updIdsRecord(entity, row, row, info, ChgModeEnum.INVALID.getChgMode());
                        hisDyns.add(row);
                    }
                    Map<String, Object> item = new HashMap<>();
                    item.put("hisDyns", hisDyns);
                    data.add(item);
                }
                if (newDepemp) {
                    DynamicObject row = ChgRecordHelper.createDynamicObject(info, entity);
                    if ("hrpi_depemp".equals(entity)) {
                        row.set("id", depempId);
                    } else {
                        row.set("depemp", depempId);
                    }
                    row.set("person", personId);
                    row.set("employee", employeeId);
                    row.set("cmpemp", file == null ? null : file.get("cmpemp"));
                    row.set("bsed", effectiveDate);
                    row.set("startdate", effectiveDate);
                    row.set("businessstatus", "1");
                    row.set("datastatus", "1");
                    ChgRecordHelper.addChgIdRecord(entity, info, row.getLong("id"),
                            ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), row);
                    DynamicObjectCollection hisDyns = new DynamicObjectCollection();
                    hisDyns.add(row);
                    Map<String, Object> item = new HashMap<>();
                    item.put("hisDyns", hisDyns);
                    data.add(item);
                }
            }
            Map<String, Object> personParams = new HashMap<>();
            personParams.put("data", data);
            personParams.put("caller", "hpfs");
            personParams.put("mustAllSuccess", Boolean.TRUE);
            info.setPersonParams(personParams);
            info.setDelPersonParams(new HashMap<>());
            info.setSuccess(true);
        }
    }

    /** Adding the person as charge person of the new org needs charge-position data that is not kept: nothing is done. */
    public void setChargePersonByPerChgNew(PerChgBizInfoNew info) {
    }

    /** Moves the charge record ("hrpi_chargeperson") to the employment the change ends with. */
    public void updateDepEmpIdByPerChgNew(PerChgBizInfoNew info, Long chargePersonId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_chargeperson");
        DynamicObject charge = helper.queryOne(chargePersonId);
        if (charge != null && !info.getDepempList().isEmpty()) {
            charge.set("depemp", info.getDepempList().get(0).getaDeempId());
            helper.updateOne(charge);
        }
    }
}
