/*
 * Maintains employee job-relation records (hrpi_empjobrel) when transfer bills are saved as
 * personnel changes. paramMap holds each bill's change info keyed by bill id. A bill with neither
 * a job grade nor a job level has any hrpi_empjobrel change record it produced removed. Other
 * bills are compared with the employee's current record. If job, grade and level are unchanged,
 * the earlier change record is removed. Otherwise the old record is expired and a new one is
 * created and registered as a change.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hdm.business.domain.transfer.handler.TransferHPFSTemplatePropertyHandler;
import kd.sdk.hr.common.bean.PerChgBizInfoNew;
import kd.sdk.hr.hdm.business.transfer.ITransferEmpJobRelChgSaveExtendService;
import kd.sdk.hr.hpfs.business.mservice.helper.ChgRecordHelper;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgFlowTypeEnum;
import kd.sdk.hr.hpfs.business.perchg.executor.enums.ChgModeEnum;
import kd.sdk.hr.hpfs.utils.ChgActionUtils;

public class TransferEmpJobRelChgSaveExtendServiceImpl implements ITransferEmpJobRelChgSaveExtendService {

    @Override
    public void setEmpJobRelExtend(DynamicObject[] bills, Map<Long, ? extends PerChgBizInfoNew> paramMap) {
        // 需要生成任职信息的单据
        Map<Long, DynamicObject> todoMap = Maps.newHashMapWithExpectedSize(bills.length);
        List<Long> employeeIds = new ArrayList<>();
        for (DynamicObject bill : bills) {

            // 没有调动职等和层级 不生成人员任职信息，如果存在，生成时删除，采用删除时新增的方式
            if (0 == bill.getLong("ajobgrade.id") && 0 == bill.getLong("ajoblevel.id")) {
                // The change info is looked up by bill id, so paramMap must hold an entry for
                // every bill passed in.
                PerChgBizInfoNew perChgBizInfoNew = paramMap.get(bill.getLong("id"));
                ChgRecordHelper.deleteEntityRecord(perChgBizInfoNew, "hrpi_empjobrel");
            } else {
                todoMap.put(bill.getLong("id"), bill);
                employeeIds.add(bill.getLong("bemployee.id"));
            }
        }
        // 原始任职信息数据
        Map<Long, DynamicObject> empJobRelMap = TransferHPFSTemplatePropertyHandler.getInstance().listEmpJobRel(employeeIds);

        // 异动原因二级分类
        List<Long> chgActionIds = paramMap.values().stream()
                .map(PerChgBizInfoNew::getChgActionId)
                .collect(Collectors.toList());
        // Action types are loaded for every entry in paramMap, including bills already handled in
        // the first loop, and are passed to record creation.
        Map<Long, DynamicObject> actionTypeMap = ChgActionUtils.getChgCategoryActionType(chgActionIds);

        for (Map.Entry<Long, DynamicObject> entry : todoMap.entrySet()) {
            DynamicObject bill = entry.getValue();
            // Two bills for the same employee get the same current record here.
            DynamicObject empJobRel = empJobRelMap.get(bill.getLong("bemployee.id"));
            PerChgBizInfoNew perChgBizInfoNew = paramMap.get(bill.getLong("id"));
            // 如果原任职记录存在，则失效，存在则需要比对关键字段
            if (empJobRel != null) {
                // 如果任职信息关键字段无变动不生成记录，直接将之前在该记录生成的变动记录删掉(多次编辑)
                if (empJobRel.getLong("job.id") == bill.getLong("aevaluationjob.id")
                        && empJobRel.getLong("jobgrade.id") == bill.getLong("ajobgrade.id")
                        && empJobRel.getLong("joblevel.id") == bill.getLong("ajoblevel.id")) {
                    ChgRecordHelper.deleteEntityRecord(perChgBizInfoNew, "hrpi_empjobrel");
                    continue;
                }
                // 原记录失效
                DynamicObject hisEmpJobRel = TransferHPFSTemplatePropertyHandler.getInstance().expireEmpJobRel(perChgBizInfoNew, bill,
                        empJobRel);
                // The expired copy is logged against the original in INVALID mode before the new
                // record is added.
                ChgRecordHelper.updIdsRecord("hrpi_empjobrel", empJobRel, hisEmpJobRel, perChgBizInfoNew,
                        ChgModeEnum.INVALID.getChgMode());
            }

            // 新增一条调动后的任职信息
            DynamicObject newEmpJobRel = TransferHPFSTemplatePropertyHandler.getInstance().createEmpJobRel(perChgBizInfoNew, bill, actionTypeMap);
            // The new record is registered as a flow-unrelated change, whether or not an earlier
            // record existed.
            ChgRecordHelper.addChgIdRecord("hrpi_empjobrel", perChgBizInfoNew, newEmpJobRel.getLong("id"),
                    ChgFlowTypeEnum.FLOW_UNRELATED.getFlowType(), newEmpJobRel);
        }
    }
}
