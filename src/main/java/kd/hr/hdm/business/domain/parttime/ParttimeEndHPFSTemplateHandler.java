/*
 * Singleton handler that plugs part-time end bills into the HPFSTemplatePropertyHandler flow. It
 * fills the bill's before-change fields and stamps each bill's end date as the last work date on
 * the employment-position-org records. It then lets an IParttimeEndChgExtendService plugin adjust
 * the records, saves bills to hdm_parttimeendbill, and forwards the change result to
 * PartPersonChangeCallBack.
 */
package kd.hr.hdm.business.domain.parttime;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.common.HPFSTemplatePropertyHandler;
import kd.hr.hdm.business.mq.consumer.PartPersonChangeCallBack;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hdm.perchg.IParttimeEndChgExtendService;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

/**
 * description: 兼职结束相关 HPFS 处理
 *
 */
public class ParttimeEndHPFSTemplateHandler extends HPFSTemplatePropertyHandler {
    /**
     * One shared instance is created eagerly. The private constructor leaves getInstance as the
     * only way to obtain it.
     */
    private static final ParttimeEndHPFSTemplateHandler handler = new ParttimeEndHPFSTemplateHandler();

    private ParttimeEndHPFSTemplateHandler(){}

    public static ParttimeEndHPFSTemplateHandler getInstance() {
        return handler;
    }


    @Override
    public void setPreProperty(DynamicObject bill) {
        // 任职经历
        bill.set("b_ermanfile", bill.get("partfile"));
        // 生效日期
        bill.set("b_effectivedate", bill.getDate("effectdate"));
        // Fixed change-type codes are written on every bill, whatever the bill's contents.
        bill.set("bb_d_chgtype", "2");
        bill.set("bb_e_chgtype", "4");
        bill.set("bb_p_chgtype", "4");
    }

    /**
     * The callback payload carries only the result flag and the bill, record and action
     * identifiers. Unlike the part-time apply handler, it sends no new employment ids.
     */
    @Override
    protected void updateByAcffactionResult(PerChgBizInfoNew perChgBizInfoNew, boolean affectionRecordResult) {
        JSONObject chgResult = new JSONObject();
        chgResult.put("success", affectionRecordResult);
        chgResult.put("billId", perChgBizInfoNew.getBillId());
        chgResult.put("billSource", perChgBizInfoNew.getBillSource());
        chgResult.put("recordId", perChgBizInfoNew.getChgRecordId());
        chgResult.put("msgSynActionId", perChgBizInfoNew.getChgActionId());
        PartPersonChangeCallBack partPersonChangeCallBack = new PartPersonChangeCallBack();
        partPersonChangeCallBack.dealWithMessage(chgResult);

    }


    /**
     *  设置兼职结束赋值
     */
    @Override
    public void setBillProperty(DynamicObject bill) {
        // The previous position type is copied from the bill's bdepemp reference, and the previous
        // position status is cleared.
        bill.set("beforepostype", bill.get("bdepemp.postype"));
        bill.set("beforeposstatus", null);
        bill.set("bb_d_enddate", bill.getDate("enddate"));
    }

    /**
     *  保存兼职结束单数据
     */
    @Override
    public void saveEntryFields(DynamicObject[] bills) {
        // Bills are saved as hdm_parttimeendbill objects.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hdm_parttimeendbill");
        helper.save(bills);
    }

    /**
     * 构建兼职结束相关的个人工作相关信息
     */
    @Override
    public void buildCustomPersonParams(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills) {
        // perChgBizInfoNews.get(i) is paired with bills[i], so bills must have at least as many
        // entries as the list. Every info must hold an hrpi_empposorgrel list, otherwise the loop
        // fails. Each record in that list gets lastworkdate set to its bill's enddate. For
        // example, index 0 with enddate 2024-03-31 stamps that date on all of info 0's records.
        Map<Long, PerChgBizInfoNew> map = new HashMap<>(perChgBizInfoNews.size());
        for (int index = 0; index < perChgBizInfoNews.size(); index++) {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNews.get(index);
            Map<String, List<ChgRecordEntryDto>> entityRecord = perChgBizInfoNew.getEntityRecord();
            List<ChgRecordEntryDto> empposorgrels = entityRecord.get("hrpi_empposorgrel");
            for (ChgRecordEntryDto dto : empposorgrels) {
                DynamicObject dynamicObject = dto.getDataDy();
                dynamicObject.set("lastworkdate", bills[index].getDate("enddate"));
            }
            // Keyed by bill id; if two infos share a bill id, the later one replaces the earlier.
            map.put(perChgBizInfoNew.getBillId(), perChgBizInfoNew);
        }

        // 加载实现类并执行逻辑
        HRPluginProxy<IParttimeEndChgExtendService> hrPluginProxy = HRPlugInProxyFactory.create(null, IParttimeEndChgExtendService.class, IParttimeEndChgExtendService.class.getName(), null);
        hrPluginProxy.callReplace(hrPlugin -> {
            hrPlugin.setCustomPersonParamsExtend(bills, map);
            return null;
        });
    }

    @Override
    protected void prePersonParamsBuilder(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill) {
        // The effective date comes from the bill's effectdate field.
        perChgBizInfoNew.setEffectivedate(bill.getDate("effectdate"));
    }
}
