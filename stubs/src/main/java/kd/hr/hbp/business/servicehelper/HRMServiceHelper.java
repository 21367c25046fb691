// Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRMServiceHelper: calls of other HR applications, answered from the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;

/**
 * One plain stand-in per (app, service, method) the module calls; the cloud is not looked at. Data of another
 * application is read from these entities of the store: "hspm_ermanfile" (employee files), "hrpi_employee"
 * (employees and their status), "hrpi_person" (persons and their "user"), "hrpi_chargeperson" (charge persons of an
 * "adminorg"), "hrpi_empposorgrel" (org relations) and the entity the caller names. Judgements (cross validation,
 * change rules, permissions, staffing) answer "no conflict, no extra rule, allowed".
 */
public class HRMServiceHelper {

    private static final String ERMANFILE = "hspm_ermanfile";

    public static Object invokeHRMPService(String app, String service, String method, Object... args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeHRService(String app, String service, String method, Object... args) {
        return invoke(app, service, method, args);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return invoke(app, service, method, args);
    }

    private static Object invoke(String app, String service, String method, Object[] args) {
        String key = app + "." + service + "." + method;
        switch (key) {
            // hspm: employee files
            case "hspm.IHSPMService.getErmanfile": return getErmanfile(args);
            case "hspm.IHSPMService.getCardFields": return getCardFields(args);
            case "hspm.IHSPMService.getErmanFileIdByEmployeeId": return getErmanFileIdByEmployeeId(args);
            case "hspm.IHSPMService.getPrimaryErmanfFile": return getPrimaryErmanfFile(args);
            case "hspm.IHSPMService.listPrimaryErmanFilesByEmpnumber": return listPrimaryErmanFilesByEmpnumber(args);
            case "hspm.IHSPMService.listErManFilesByPkIds": return listErManFilesByPkIds(args);
            case "hspm.IHSPMService.getErmanFileByDepempId": return getErmanFileByDepempId(args);
            case "hspm.IHSPMService.jumpErManFileDetail": return new HashMap<String, Object>();
            // hrpi: employees, persons, their records
            case "hrpi.IHRPIEmployeeService.getEmployeeStatus": return getEmployeeStatus(args);
            case "hrpi.IHRPIEmployeeService.checkEmployeeStatus": return checkEmployeeStatus(args);
            case "hrpi.IHRPIEmployeeService.listEmployeeAttachs": return listEmployeeAttachs(args);
            case "hrpi.IHRPIEmployeeService.listBatchEmployeeAttachs": return listBatchEmployeeAttachs(args);
            case "hrpi.IHRPIEmployeeService.listBatchPropEmployeeAttachs": return listBatchEmployeeAttachs(args);
            case "hrpi.IHRPIPersonService.getUserIdByPersonInfo": return getUserIdByPersonInfo(args);
            case "hrpi.IHRPIPersonService.getPersonModelId": return getPersonModelId();
            case "hrpi.IHRPIPersonService.getPersonBaseInfo": return getPersonBaseInfo(args);
            case "hrpi.IHRPIPersonGenericService.saveBatch": return saveBatch(args);
            case "hrpi.IHRPIPersonGenericService.reviseVersionBatch": return saveBatch(args);
            case "hrpi.IHRPIPersonGenericService.deleteBatch": return deleteBatch(args);
            case "hrpi.IHRPIPersonGenericService.discardBatch": return deleteBatch(args);
            case "hrpi.IHRPIPersonSyncService.listFieldsFilterInfo": return listFieldsFilterInfo(args);
            case "hrpi.IHRPIChargeService.queryChargePersonByOrgId": return queryChargePersonByOrgId(args);
            case "hrpi.IHRPIWorkRoleService.getMainChargeInfoByOrg": return getMainChargeInfoByOrg(args);
            case "hrpi.IHRPIWorkRoleService.listSuperiorByOrg": return queryChargePersonByOrgId(args);
            case "hrpi.IHRPIWorkRoleService.listSuperior": return new HashMap<Long, List<Map<String, Object>>>();
            case "hrpi.IHRPIWorkRoleService.getSuperiorByRole": return new ArrayList<Map<String, Object>>();
            case "hrpi.IHRPIDepempService.getEmpOrgrel": return getEmpOrgrel(args);
            case "hrpi.IHRPIDepempService.listEmpOrgRelGroup": return listEmpOrgRelGroup(args);
            // hrcs: permissions and strategies
            case "hrcs.IHRCSDataPermissionService.getDataRuleForBdProp": return null;
            case "hrcs.IHRCSBizDataPermissionService.getAuthorizedAdminOrgsF7": return getAuthorizedAdminOrgsF7();
            case "hrcs.IHRCSStrategyService.getHrBuByBusinessType": return new ArrayList<Map<String, Long>>();
            // hpfs: person changes
            case "hpfs.IHPFSPersonChgService.crossValidate": return result(new ArrayList<Map<String, Object>>());
            case "hpfs.IHPFSPersonChgService.crossValidateBatch": return result(new HashMap<Long, List<Map<String, Object>>>());
            case "hpfs.IHPFSPersonChgService.getChgRecord": return result(new HashMap<Long, List<Map<String, Object>>>());
            case "hpfs.IHPFSPersonChgService.getChgRuleByActionIds": return getChgRuleByActionIds(args);
            case "hpfs.IHPFSNewChgService.getNewChgRuleByActionIds": return getNewChgRuleByActionIds(args);
            case "hpfs.IHPFSPersonChgService.getActionResByBill": return result(new ArrayList<Long>());
            case "hpfs.IHPFSPersonChgService.getActionResByBillNew": return result(new ArrayList<Map<String, Object>>());
            // haos: staffing
            case "haos.IHAOSStaffService.queryStaffDynamicdimension": return new StaffResponse<>(true, new ArrayList<Map<String, String>>());
            case "haos.IHAOSStaffService.getStaffUseInfoDetail": return getStaffUseInfoDetail(args);
            // hdm: this application's own part-time bills
            case "hdm.IPartBillService.queryPositionInfoById": return queryPositionInfoById(args);
            case "hdm.IPartBillService.queryPositionInfoByIds": return queryPositionInfoByIds(args);
            default:
                throw new UnsupportedOperationException("No stand-in for the remote service " + key);
        }
    }

    // ---- hspm ----

    /** The file as a map: its fields, references by id under "x", "x_id" and "x.id"; empty when there is none. */
    private static Map<String, Object> getErmanfile(Object[] args) {
        DynamicObject file = new HRBaseServiceHelper(ERMANFILE).queryOne(args[0]);
        return file == null ? new HashMap<>() : flat(file, null);
    }

    private static List<Map<String, Object>> getCardFields(Object[] args) {
        return flatAll(rows(ERMANFILE, new QFilter("id", "in", list(args[0]))), null);
    }

    /** Employee id to the id of its (primary) file. */
    private static Map<Long, Long> getErmanFileIdByEmployeeId(Object[] args) {
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject file : primaryPer(rows(ERMANFILE, new QFilter("employee", "in", list(args[0]))), "employee")) {
            result.put(file.getLong("employee"), file.getLong("id"));
        }
        return result;
    }

    private static DynamicObject getPrimaryErmanfFile(Object[] args) {
        List<DynamicObject> files = primaryPer(rows(ERMANFILE, new QFilter("person", "=", args[0])), "person");
        return files.isEmpty() ? null : files.get(0);
    }

    private static DynamicObject[] listPrimaryErmanFilesByEmpnumber(Object[] args) {
        return primaryPer(rows(ERMANFILE, new QFilter("number", "in", list(args[0]))), "number")
                .toArray(new DynamicObject[0]);
    }

    private static DynamicObject[] listErManFilesByPkIds(Object[] args) {
        return rows(ERMANFILE, new QFilter("id", "in", list(args[0])));
    }

    private static DynamicObject[] getErmanFileByDepempId(Object[] args) {
        return rows(ERMANFILE, new QFilter("depemp", "in", list(args[0])));
    }

    /** One current file per key value, the primary one ("empposrel.isprimary") when there are several. */
    private static List<DynamicObject> primaryPer(DynamicObject[] files, String key) {
        Map<String, DynamicObject> chosen = new LinkedHashMap<>();
        for (DynamicObject file : files) {
            if (!current(file)) {
                continue;
            }
            DynamicObject before = chosen.get(file.getString(key));
            if (before == null || !isPrimary(before) && isPrimary(file)) {
                chosen.put(file.getString(key), file);
            }
        }
        return new ArrayList<>(chosen.values());
    }

    private static boolean isPrimary(DynamicObject file) {
        Object flag = file.get("empposrel.isprimary");
        return Boolean.TRUE.equals(flag) || "1".equals(String.valueOf(flag)) || "true".equals(String.valueOf(flag));
    }

    // ---- hrpi ----

    /** Employee id to its "hrpi_employee" row, which carries "labrelstatuscls" and "name". */
    private static Map<Long, DynamicObject> getEmployeeStatus(Object[] args) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject employee : rows("hrpi_employee", new QFilter("id", "in", list(args[0])))) {
            longs(employee);
            result.put(employee.getLong("id"), employee);
        }
        return result;
    }

    /** Every employee asked for passes the check. */
    private static Map<Long, Object> checkEmployeeStatus(Object[] args) {
        Map<Long, Object> result = new HashMap<>();
        for (Object id : list(args[0])) {
            result.put(((Number) id).longValue(), Boolean.TRUE);
        }
        return result;
    }

    /** (employeeId, entity): the employee's current rows of the entity as maps. */
    private static List<Map<String, Object>> listEmployeeAttachs(Object[] args) {
        return flatAll(currentRows((String) args[1], new QFilter("employee", "=", args[0])), null);
    }

    /** (employeeIds, selectProps, entity): the employees' current rows of the entity as maps. */
    private static List<Map<String, Object>> listBatchEmployeeAttachs(Object[] args) {
        return flatAll(currentRows((String) args[2], new QFilter("employee", "in", list(args[0]))), (String) args[1]);
    }

    /** ({"person": ids}): {"success", "data": {personId: {"person", "user"}}} from the "user" of "hrpi_person". */
    private static Map<String, Object> getUserIdByPersonInfo(Object[] args) {
        Map<Long, Object> data = new HashMap<>();
        Object personIds = ((Map<?, ?>) args[0]).get("person");
        for (DynamicObject person : rows("hrpi_person", new QFilter("id", "in", list(personIds)))) {
            Map<String, Long> item = new HashMap<>();
            item.put("person", person.getLong("id"));
            item.put("user", person.getLong("user"));
            data.put(person.getLong("id"), item);
        }
        return result(data);
    }

    /** The current user's person: {"success", "data": {"person": id}}, data empty when the user has none. */
    private static Map<String, Object> getPersonModelId() {
        Map<String, Object> data = new HashMap<>();
        DynamicObject[] persons = rows("hrpi_person", new QFilter("user", "=", RequestContext.get().getCurrUserId()));
        if (persons.length > 0) {
            data.put("person", persons[0].getLong("id"));
        }
        return result(data);
    }

    private static Map<String, Object> getPersonBaseInfo(Object[] args) {
        DynamicObject person = new HRBaseServiceHelper("hrpi_person").queryOne(args[0]);
        return person == null ? new HashMap<>() : flat(person, null);
    }

    /** ({"data": [{"hisDyns": rows}]}): each row is stored in its entity as the new current version. */
    private static Map<String, Object> saveBatch(Object[] args) {
        for (Object item : (List<?>) ((Map<?, ?>) args[0]).get("data")) {
            for (DynamicObject row : (Collection<DynamicObject>) ((Map<?, ?>) item).get("hisDyns")) {
                saveVersion(row.getDataEntityType().getName(), row);
            }
        }
        return result(null);
    }

    private static void saveVersion(String entity, DynamicObject row) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        long boid = row.getLong("boid");
        if (boid != 0L && row.getBoolean("iscurrentversion")) {
            QFilter sameRecord = new QFilter("boid", "=", boid).or(new QFilter("id", "=", boid));
            for (DynamicObject old : helper.query("id,iscurrentversion", sameRecord.toArray())) {
                if (old.getLong("id") != row.getLong("id") && old.getBoolean("iscurrentversion")) {
                    old.set("iscurrentversion", "0");
                    helper.updateOne(old);
                }
            }
        }
        helper.saveOne(row);
    }

    /** ({"data": [{"entityNumber", "boIdList" | any id list}]}): the rows with those ids or boids are removed. */
    private static Map<String, Object> deleteBatch(Object[] args) {
        for (Object item : (List<?>) ((Map<?, ?>) args[0]).get("data")) {
            Map<?, ?> entityData = (Map<?, ?>) item;
            for (Object value : entityData.values()) {
                if (value instanceof Collection) {
                    new HRBaseServiceHelper((String) entityData.get("entityNumber")).deleteByFilter(
                            new QFilter("id", "in", value).or(new QFilter("boid", "in", value)).toArray());
                }
            }
        }
        return result(null);
    }

    /** (select, QFilter | QFilter[], entity): the rows of the entity that meet the filters. */
    private static DynamicObject[] listFieldsFilterInfo(Object[] args) {
        QFilter[] filters = args[1] instanceof QFilter ? ((QFilter) args[1]).toArray() : (QFilter[]) args[1];
        return new HRBaseServiceHelper((String) args[2]).query((String) args[0], filters);
    }

    /** (orgIds, ...): org id to the maps of its current "hrpi_chargeperson" rows (by "adminorg"). */
    private static Map<Long, List<Map<String, Object>>> queryChargePersonByOrgId(Object[] args) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        for (Map<String, Object> charge : getMainChargeInfoByOrg(args)) {
            result.computeIfAbsent((Long) charge.get("adminorg"), k -> new ArrayList<>()).add(charge);
        }
        return result;
    }

    private static List<Map<String, Object>> getMainChargeInfoByOrg(Object[] args) {
        return flatAll(currentRows("hrpi_chargeperson", new QFilter("adminorg", "in", list(args[0]))), null);
    }

    private static Map<String, Object> getEmpOrgrel(Object[] args) {
        DynamicObject[] rels = currentRows("hrpi_empposorgrel", new QFilter("depemp", "=", args[0]));
        return rels.length == 0 ? new HashMap<>() : flat(rels[0], null);
    }

    /** ({"sign": field, "signList": ids}): {"success", "data": {String id: org relation maps}} of "hrpi_empposorgrel". */
    private static Map<String, Object> listEmpOrgRelGroup(Object[] args) {
        Map<?, ?> param = (Map<?, ?>) args[0];
        String sign = (String) param.get("sign");
        Map<String, List<Map<String, Object>>> data = new HashMap<>();
        for (DynamicObject rel : currentRows("hrpi_empposorgrel", new QFilter(sign, "in", list(param.get("signList"))))) {
            data.computeIfAbsent(String.valueOf(rel.getLong(sign)), k -> new ArrayList<>()).add(flat(rel, null));
        }
        return result(data);
    }

    // ---- hrcs, hpfs, haos ----

    private static AuthorizedOrgResult getAuthorizedAdminOrgsF7() {
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        result.setHasAllOrgPerm(true);
        return result;
    }

    /** No rule limits the statuses before an action: each action has one rule with no statuses. */
    private static Map<String, Object> getChgRuleByActionIds(Object[] args) {
        Map<Long, List<Map<String, Object>>> data = new HashMap<>();
        for (Object actionId : list(args[0])) {
            Map<String, Object> rule = new HashMap<>();
            rule.put("beforelaborrelstatus", new DynamicObjectCollection());
            data.put(((Number) actionId).longValue(), new ArrayList<>(Collections.singletonList(rule)));
        }
        return result(data);
    }

    private static Map<String, Object> getNewChgRuleByActionIds(Object[] args) {
        Map<Long, Map<String, Object>> data = new HashMap<>();
        for (Object actionId : list(args[0])) {
            Map<String, Object> rule = new HashMap<>();
            rule.put("laborrelstatus", new DynamicObjectCollection());
            data.put(((Number) actionId).longValue(), rule);
        }
        return result(data);
    }

    /** Staffing allows every employment asked about, keyed "D" + depemp id. */
    private static StaffResponse<StaffQueryOutParamMap> getStaffUseInfoDetail(Object[] args) {
        StaffQueryOutParamMap data = new StaffQueryOutParamMap();
        for (Object param : list(args[0])) {
            data.put("D" + ((StaffQueryInParam) param).getDepEmpId(), new StaffQueryOutParam());
        }
        return new StaffResponse<>(true, data);
    }

    // ---- hdm ----

    private static Map<String, Object> queryPositionInfoById(Object[] args) {
        DynamicObject bill = new HRBaseServiceHelper("hdm_parttimeapplybill").queryOne(args[0]);
        return bill == null ? null : new HashMap<>(bill.getValues());
    }

    private static List<Map<String, Object>> queryPositionInfoByIds(Object[] args) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject bill : rows("hdm_parttimeapplybill", new QFilter("id", "in", list(args[0])))) {
            result.add(new HashMap<>(bill.getValues()));
        }
        return result;
    }

    // ---- helpers ----

    private static Map<String, Object> result(Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("errorMsg", null);
        result.put("data", data);
        return result;
    }

    private static DynamicObject[] rows(String entity, QFilter filter) {
        return new HRBaseServiceHelper(entity).query("", filter.toArray());
    }

    private static DynamicObject[] currentRows(String entity, QFilter filter) {
        return Arrays.stream(rows(entity, filter)).filter(HRMServiceHelper::current).toArray(DynamicObject[]::new);
    }

    /** Not an old version, and not ended ("businessstatus" other than "1"). */
    private static boolean current(DynamicObject row) {
        return (row.get("iscurrentversion") == null || row.getBoolean("iscurrentversion"))
                && (row.get("businessstatus") == null || "1".equals(row.getString("businessstatus")));
    }

    private static List<Object> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static List<Map<String, Object>> flatAll(DynamicObject[] rows, String select) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            result.add(flat(row, select));
        }
        return result;
    }

    /**
     * A row as the map a remote service answers with: plain fields as they are (whole numbers as Long), a reference
     * by its id under "x", "x_id" and "x.id", and each dotted field of the select list by its path. Entries are left out.
     */
    static Map<String, Object> flat(DynamicObject row, String select) {
        Map<String, Object> map = new HashMap<>();
        row.getValues().forEach((key, value) -> {
            if (value instanceof Collection) {
                return;
            }
            Object plain = toLong(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            map.put(key, plain);
            if (key.endsWith("_id")) {
                map.putIfAbsent(key.substring(0, key.length() - 3), plain);
            } else if (!"id".equals(key) && !"boid".equals(key) && (value instanceof DynamicObject || plain instanceof Long)) {
                map.putIfAbsent(key + "_id", plain);
                map.putIfAbsent(key + ".id", plain);
            }
        });
        if (select != null) {
            for (String field : select.split(",")) {
                if (field.trim().contains(".")) {
                    Object value = row.get(field.trim());
                    map.put(field.trim(), toLong(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
                }
            }
        }
        return map;
    }

    private static Object toLong(Object value) {
        return value instanceof Integer || value instanceof Short || value instanceof Byte
                ? Long.valueOf(((Number) value).longValue()) : value;
    }

    /** Whole numbers held as Integer become Long, as ids of a remote answer are. */
    private static void longs(DynamicObject row) {
        row.getValues().replaceAll((key, value) -> toLong(value));
    }
}
