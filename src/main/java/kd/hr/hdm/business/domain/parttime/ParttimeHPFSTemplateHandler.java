/*
 * Singleton handler that plugs part-time apply bills into the HPFSTemplatePropertyHandler flow. It
 * links each bill's part-time person as the employment file and sets the effective date. Newly
 * added employment-position-org records are marked non-primary and given the bill's position type.
 * An IParttimeChgExtendService plugin may then adjust them, bills are saved to
 * hdm_parttimeapplybill, and the change result, with the new employment ids, goes to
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
import kd.sdk.hr.hdm.perchg.IParttimeChgExtendService;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.model.ChgRecordEntryDto;

/**
 * description:兼职流程相关 HPFS 处理
 *
 */
public class ParttimeHPFSTemplateHandler extends HPFSTemplatePropertyHandler {
    /**
     * One shared instance is created eagerly. The private constructor leaves getInstance as the
     * only way to obtain it.
     */
    private static final ParttimeHPFSTemplateHandler handler = new ParttimeHPFSTemplateHandler();

    private ParttimeHPFSTemplateHandler(){}

    public static ParttimeHPFSTemplateHandler getInstance() {
        return handler;
    }

    /**
     * The part-time person reference is copied unchanged into b_ermanfile, and effectdate into
     * b_effectivedate.
     */
    @Override
    public void setPreProperty(DynamicObject bill) {
        // 人员A任职经历
        bill.set("b_ermanfile", bill.get("partperson"));
        // 生效日期
        bill.set("b_effectivedate", bill.get("effectdate"));
    }

    /**
     * The callback payload carries the result and identifiers, plus the ids created by the change.
     */
    @Override
    protected void updateByAcffactionResult(PerChgBizInfoNew perChgBizInfoNew, boolean affectionRecordResult) {
        JSONObject chgResult = new JSONObject();
        chgResult.put("success", affectionRecordResult);
        chgResult.put("billId", perChgBizInfoNew.getBillId());
        chgResult.put("billSource", perChgBizInfoNew.getBillSource());
        chgResult.put("recordId", perChgBizInfoNew.getChgRecordId());
        chgResult.put("msgSynActionId", perChgBizInfoNew.getChgActionId());

        // 兼职人员回执需要返回变动任职经历id
        chgResult.put("newComEmpId", perChgBizInfoNew.getEntityRecord().get("hspm_ermanfile").get(0).getDataDy().getLong("cmpemp.id"));
        // These lines take the first entries of the depemp and emp lists, so both lists must be
        // non-empty or these calls fail.
        chgResult.put("newDepEmpId", perChgBizInfoNew.getDepempList().get(0).getaDeempId());
        chgResult.put("newEmployeeId", perChgBizInfoNew.getEmpList().get(0).getaEmpId());
        chgResult.put("newErfileId", perChgBizInfoNew.getDepempList().get(0).getaErfileId());

        // 处理回执信息
        PartPersonChangeCallBack partPersonChangeCallBack = new PartPersonChangeCallBack();
        partPersonChangeCallBack.dealWithMessage(chgResult);

    }


    /**
     *  设置兼职申请赋值
     */
    @Override
    public void setBillProperty(DynamicObject bill) {
    }

    /**
     *  保存兼职申请单数据
     */
    @Override
    public void saveEntryFields(DynamicObject[] bills) {
        // Bills are saved as hdm_parttimeapplybill objects.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hdm_parttimeapplybill");
        helper.save(bills);
    }

    /**
     * 构建兼职变动相关的个人工作相关信息
     */
    @Override
    public void buildCustomPersonParams(List<PerChgBizInfoNew> perChgBizInfoNews, DynamicObject[] bills) {
        // perChgBizInfoNews.get(i) is paired with bills[i], so bills must be at least as long as
        // the list. Each info's effective date is overwritten from its own bill's effectdate.
        Map<Long, PerChgBizInfoNew> map = new HashMap<>(perChgBizInfoNews.size());
        for (int index = 0; index < perChgBizInfoNews.size(); index++) {
            PerChgBizInfoNew perChgBizInfoNew = perChgBizInfoNews.get(index);
            perChgBizInfoNew.setEffectivedate(bills[index].getDate("effectdate"));
            Map<String, List<ChgRecordEntryDto>> entityRecord = perChgBizInfoNew.getEntityRecord();
            List<ChgRecordEntryDto> empposorgrels = entityRecord.get("hrpi_empposorgrel");
            for (ChgRecordEntryDto dto : empposorgrels) {
                // Only records in ADD_NEW mode are changed: they get isprimary "0" and the bill's
                // apositiontype. Records in other modes keep their values.
                if(ChgModeEnum.ADD_NEW.getChgMode().equals(dto.getChgMode())){
                    DynamicObject dynamicObject = dto.getDataDy();
                    dynamicObject.set("isprimary", "0");
                    dynamicObject.set("apositiontype", bills[index].getString("apositiontype"));
                }
            }
            // Keyed by bill id; if two infos share a bill id, the later one replaces the earlier.
            map.put(perChgBizInfoNew.getBillId(), perChgBizInfoNew);
        }

        // 加载实现类并执行逻辑
        HRPluginProxy<IParttimeChgExtendService> hrPluginProxy = HRPlugInProxyFactory.create(null, IParttimeChgExtendService.class, IParttimeChgExtendService.class.getName(), null);
        hrPluginProxy.callReplace(hrPlugin -> {
            hrPlugin.setCustomPersonParamsExtend(bills, map);
            return null;
        });
    }

    @Override
    protected void prePersonParamsBuilder(PerChgBizInfoNew perChgBizInfoNew, DynamicObject bill) {
        // The effective date comes from the bill's effectdate, the same source that
        // buildCustomPersonParams uses.
        perChgBizInfoNew.setEffectivedate(bill.getDate("effectdate"));
    }
}
