/*
 * Validation helpers for part-time import. validatePositionType checks that the reference required
 * by the chosen position mode is filled in. It returns a localized error message, or an empty
 * string when the check passes. filterPrimaryErManFilesByEmpNumber narrows a query to the primary
 * employment files of the given employee numbers.
 */
package kd.hr.hdm.business.common.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.common.ImportValidateService;
import kd.hr.hdm.business.domain.service.hspm.IHSPMService;

public class ImportValidateServiceImpl implements ImportValidateService {

    private static final Log LOGGER = LogFactory.getLog(ImportValidateServiceImpl.class);
    /**
     * 根据兼职岗位聘用形式进行兼职类型的校验
     */
    @Override
    public String validatePositionType(String apositiontype, DynamicObject aStdPosition, DynamicObject position, DynamicObject job) {
        String errorMsg = "";

        // A null apositiontype makes this switch throw NullPointerException. Codes other than "0",
        // "1" and "2" pass with an empty message. For example, "1" with a null position returns
        // the PartPersonInfoImportOp_1 message, while "1" with a null job still passes.
        switch (apositiontype) {

            // 兼职岗位聘用形式为标准岗位时
            case "0":
                if (aStdPosition == null) {

                    errorMsg =  ResManager.loadKDString("兼职任岗模式为“标准岗位”时，必须填写“标准岗位”。", "PartPersonInfoImportOp_0", "hr-hdm-opplugin");
                }
                break;
            // 兼职岗位聘用形式为岗位时
            case "1":
                if (position == null) {
                    errorMsg = ResManager.loadKDString("兼职任岗模式为“岗位”时，必须填写“岗位”。", "PartPersonInfoImportOp_1", "hr-hdm-opplugin");
                }
                break;
            case "2":
                if (job == null) {
                    errorMsg = ResManager.loadKDString("兼职任岗模式为“职位”，必须填写“兼职职位”。", "PartPersonInfoImportOp_2", "hr-hdm-opplugin");
                }
                break;
            default:
                break;


        }
        LOGGER.info("validatePositionType errorMsg = {}", errorMsg);
        return errorMsg;
    }


    /**
     * 根据工号查询对应人员的主任职经历，并按其id过滤
     */
    @Override
    public QFilter[] filterPrimaryErManFilesByEmpNumber(QFilter[] filters, List<String> empNumberList) {

        // The caller's filters are copied into a new list, so the array passed in is left
        // unchanged and a new, longer array is returned.
        List<QFilter> filterList = new ArrayList<>(filters.length);
        for (QFilter filter : filters) {
            filterList.add(filter);
        }
        DynamicObject[] dynamicObjects = IHSPMService.getInstance().listPrimaryErManFilesByEmpNumber(empNumberList);
        // Collecting into a Set drops duplicate file ids before they go into the "in" filter.
        Set<Long> ermanfileIds = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // The id restriction is appended after all of the caller's filters.
        filterList.add(new QFilter("id", "in", ermanfileIds));


        return filterList.toArray(new QFilter[filterList.size()]);
    }
}
