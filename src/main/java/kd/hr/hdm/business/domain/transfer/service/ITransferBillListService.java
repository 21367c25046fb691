/*
 * Builds export sheets for the list's confirmation dialogs, resolved through
 * HdmDomainServiceFactory: one pair of methods gives the column heads and rows for the commit
 * confirmation, keyed by menu and confirm page, and the other pair does the same for the uncommit
 * confirmation.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;

/**
 * 调动单列表服务：确认框结果导出
 */
public interface ITransferBillListService {

    static ITransferBillListService getInstance() {
        return HdmDomainServiceFactory.getService(ITransferBillListService.class);
    }

    List<HRExportHeadObject> initCommitConfirmExcelHead(String keywords, String menuFlag, String confirmPageId);

    /**
     * Takes DataDiv wrappers, so each row can draw on the bill's validation context as well as on
     * the bill.
     */
    List<Map<String, Object>> initCommitConfirmExportData(List<DataDiv> transferBills, String menuFlag, String confirmPageId);

    List<HRExportHeadObject> inituncommitConfirmExcelHead();

    List<Map<String, Object>> inituncommitConfirmExportData(DynamicObject[] quitBills, Map<Integer, String> errorlog);
}
