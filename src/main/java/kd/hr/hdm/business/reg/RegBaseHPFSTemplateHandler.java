/*
 * Base class for regularization handlers on the new person-change standard. It copies the bill's
 * archive into the change field and saves regularization bills. It also turns the entity change
 * records of a PerChgBizInfoNew into the data list of its person params. Subclasses pass
 * entityNumbers, or their own list, to setPersonParams.
 */
package kd.hr.hdm.business.reg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.common.HPFSTemplatePropertyHandler;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

/**
 * 转正人事异动（新异动标准）处理基类：转正单的异动模板字段、单据保存与人员试用期数据传参
 */
public abstract class RegBaseHPFSTemplateHandler extends HPFSTemplatePropertyHandler {

    /**
     * 转正变动的人员实体：试用期、试用期结果
     */
    protected String[] entityNumbers = {"hrpi_trialperiod", "hrpi_trialperiodrst"};

    protected RegBaseHPFSTemplateHandler() {
    }

    /**
     * 人员任职经历：转正单的人事档案
     */
    @Override
    public void setPreProperty(DynamicObject bill) {
        // Copies the ermanfile value as is into b_ermanfile on the same bill.
        bill.set("b_ermanfile", bill.get("ermanfile"));
    }

    /**
     * Sets no bill fields; subclasses can override this to add their own.
     */
    @Override
    public void setBillProperty(DynamicObject bill) {
    }

    /**
     * 保存转正单（hdm_regbasebill）
     */
    @Override
    public void saveEntryFields(DynamicObject[] bills) {
        new HRBaseServiceHelper("hdm_regbasebill").save(bills);
    }

    /**
     * Adds the new versions recorded for the given entities to the person params as one
     * {"hisDyns": rows} item per entity, after the items the person params already hold.
     */
    protected void setPersonParams(PerChgBizInfoNew perChgBizInfoNew, String[] entityNumbers) {
        Map<String, Object> personParams = perChgBizInfoNew.getPersonParams();
        // Creates and attaches the params map when it is absent, so the items added below land in
        // the map the bill info holds.
        if (personParams == null) {
            personParams = new HashMap<>(4);
            perChgBizInfoNew.setPersonParams(personParams);
        }
        List<Map<String, Object>> datas = (List<Map<String, Object>>) personParams.get("data");
        // caller and mustAllSuccess are set only when the data list is created. If a data list
        // already exists, its map keeps whatever header values it had.
        if (datas == null) {
            datas = new ArrayList<>(entityNumbers.length);
            personParams.put("data", datas);
            personParams.put("caller", "hpfs");
            personParams.put("mustAllSuccess", Boolean.TRUE);
        }
        Map<String, List<ChgRecordEntryDto>> entityRecord = perChgBizInfoNew.getEntityRecord();
        for (String entityNumber : entityNumbers) {
            List<ChgRecordEntryDto> records = entityRecord.get(entityNumber);
            // An entity without records adds no item, so the list can gain fewer items than there
            // are entity numbers. Example: records only for hrpi_trialperiod add one item.
            if (records == null || records.isEmpty()) {
                continue;
            }
            DynamicObjectCollection hisDyns = new DynamicObjectCollection();
            records.forEach(record -> hisDyns.add(record.getDataDy()));
            Map<String, Object> item = new HashMap<>(1);
            item.put("hisDyns", hisDyns);
            datas.add(item);
        }
    }
}
