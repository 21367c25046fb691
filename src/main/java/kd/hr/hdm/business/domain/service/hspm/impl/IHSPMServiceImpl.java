/*
 * Reads employee-file card fields from the remote hspm service and re-keys them into maps. The
 * lookups by number and by user id first query hspm_ermanfile ids through IHRPIService with status
 * filters. They then pass those ids to getCardFieldByErManFileIds through
 * IHSPMService.getInstance, grouped by "number". Any empty intermediate result returns a fresh
 * empty HashMap. The single-id lookup reuses the list method grouped by "id".
 */
package kd.hr.hdm.business.domain.service.hspm.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.openservicehelper.hrpi.HRPIPersonServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.service.hrpi.IHRPIService;
import kd.hr.hdm.business.domain.service.hspm.IHSPMService;

public class IHSPMServiceImpl implements IHSPMService {
    private static final Log LOGGER = LogFactory.getLog(IHSPMServiceImpl.class);

    @Override
    public Map<Object, Map<String, Object>> getCardFieldByErManFileIds(List<Long> erManFileIds, String groupFieldName) {
        LOGGER.info("invoke IHSPMService.getCardFields erManFileIds：{}", JSON.toJSONString(erManFileIds));
        List<Map<String, Object>> result = (List<Map<String, Object>>)HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "getCardFields", new Object[]{erManFileIds});
        LOGGER.info("invoke IHSPMService.getCardFields result：{}", JSON.toJSONString(result));
        // The key is the value of the groupFieldName field, or of "id" when that name is empty. On
        // duplicate keys the later map wins, so two cards both numbered "E01" leave only the
        // second.
        return result.stream().collect(Collectors.toMap(map -> map.get(HRStringUtils.isEmpty(groupFieldName) ? "id" : groupFieldName), map -> map, (v1, v2) -> v2));
    }

    @Override
    public Map<String, Object> getCardFieldByErManFileId(Long erManFileID) {
        // Map.get uses equals, so the entry is found only if the returned "id" value is a Long
        // equal to the argument; otherwise the result is an empty map.
        Map<Object, Map<String, Object>> result = getCardFieldByErManFileIds(Lists.newArrayList(erManFileID), "id");
        if (CollectionUtils.isEmpty(result)) {
            return new HashMap<String, Object>();
        }
        // A missing entry yields a new empty map rather than null.
        return Optional.ofNullable(result.get(erManFileID)).orElseGet(HashMap::new);
    }

    @Override
    public DynamicObject[] listPrimaryErManFilesByEmpNumber(List<String> empNumberList) {
        // 按员工号查询员工档案
        LOGGER.info("invoke IHSPMService.listPrimaryErmanFilesByEmpnumber empNumberList：{}",
            JSON.toJSONString(empNumberList));
        // Unlike the card-field lookups, the remote result is returned as is, with no grouping or
        // empty check.
        return (DynamicObject[])HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "listPrimaryErmanFilesByEmpnumber", new Object[]{empNumberList});
    }

    @Override
    public Map<Object, Map<String, Object>> getCardFieldByNumbers(List<String> numbers) {

        // The four conditions are combined with AND: the number is in the list, business status is
        // "1", the position relation is primary, and labrelstatusprd equals 1010L.
        QFilter filter = new QFilter("number", "in", numbers);
        filter.and(new QFilter("businessstatus", "=", "1"));
        filter.and(new QFilter("empposrel.isprimary", "=", "1").
            and(new QFilter("empentrel.labrelstatusprd", "=", 1010L)));
        // Only the id field is fetched, because the card fields come from the remote call that
        // follows.
        DynamicObject[] erManFiles = IHRPIService.getInstance().
            listFieldsFilterInfo("id", filter, "hspm_ermanfile");
        if (erManFiles.length == 0) {
            LOGGER.warn("erManFiles is empty");
            return new HashMap<>();
        }
        List<Long> erManFileIds = Arrays.stream(erManFiles)
            .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // The result is keyed by the file's number field, not by its id.
        Map<Object, Map<String, Object>> erManFileMap =
            IHSPMService.getInstance().getCardFieldByErManFileIds(erManFileIds, "number");
        // An empty card result is logged at error level, while an empty file query is only logged
        // as a warning.
        if (erManFileMap.isEmpty()) {
            LOGGER.error("erManFileMap is empty");
            return new HashMap<>();
        }
        return erManFileMap;
    }

    @Override
    public Map<Object, Map<String, Object>> getCardFieldByBosUserIds(List<Long> userIds) {
        // 根据用户获取个人信息
        Map<String, Object> personInfoByUserIdsMap =
                HRPIPersonServiceHelper.queryPersonInfoByUserIds(userIds);
        // A null or empty answer from the person service returns an empty map before the "data"
        // entry is read.
        if (personInfoByUserIdsMap == null || personInfoByUserIdsMap.isEmpty()) {
            LOGGER.warn("personInfoByUserIdsMap is empty");
            return new HashMap<>();
        }
        //获取员工信息
        @SuppressWarnings("unchecked")
        Map<Long, Map<String, Object>> personInfoByUserIdsData = (Map<Long, Map<String, Object>>) personInfoByUserIdsMap.get("data");
        // Only the values of "data" are used, and each value's "employee" entry is cast to Long as
        // the employee id.
        List<Long> employeeIds = personInfoByUserIdsData.values().stream()
                .map(o -> (Long) o.get("employee"))
                .collect(Collectors.toList());
        // Unlike the number lookup, this filter also requires the current version and data status
        // "1", and it has no labour-relation condition.
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and(new QFilter("empposrel.isprimary", "=", "1"));
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("businessstatus", "=", "1"));
        filter.and(new QFilter("datastatus", "=", "1"));
        DynamicObject[] erManFiles = IHRPIService.getInstance().listFieldsFilterInfo("id", filter, "hspm_ermanfile");
        if (erManFiles.length == 0) {
            LOGGER.warn("erManFiles is empty");
            return new HashMap<>();
        }
        List<Long> erManFileIds = Arrays.stream(erManFiles)
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // The result is keyed by file number, so callers cannot map entries back to the requested
        // user ids from the keys alone.
        Map<Object, Map<String, Object>> erManFileMap =
                IHSPMService.getInstance().getCardFieldByErManFileIds(erManFileIds, "number");
        if (erManFileMap.isEmpty()) {
            LOGGER.error("erManFileMap is empty");
            return new HashMap<>();
        }
        return erManFileMap;
    }

}
