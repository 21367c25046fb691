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
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.ORM;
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
            case "hrcs.IHRCSRuleEngineService.batchCallRuleEngine": return new HashMap<Long, List<Map<String, Object>>>();
            case "hrcs.IHRCSBizDataPermissionService.matchDataRule": return matchDataRule(args);
            // haos: organisations, positions, standard positions and jobs by number ("haos_adminorg", "haos_position",
            // "haos_stdposition", "haos_job" rows with "number", "enable", "boid", "name", "firstbsed")
            case "haos.IHAOSAdminOrgService.queryAdminorgByNumber": return queryAdminorgByNumber(args);
            case "haos.IHAOSPositionService.queryPositionHisByNumber": return result(flatAll(byNumber("haos_position", args), null));
            case "haos.IHAOSPositionService.queryStdPositionByNumber": return result(flatAll(byNumber("haos_stdposition", args), null));
            case "haos.IHAOSJobService.queryJobHisSimpleInfo": return result(collection(byNumber("haos_job", args)));
            // haos (batch import): org infos by id, position and standard-position relations by boid ("job", "adminorg";
            // a standard position without "adminorg" applies to every org), job infos by boid ("createorg", "jobscm",
            // "jobseq", "jobfamily", "jobclass", "jobclassname", "joblevelscm", "jobgradescm"), level and grade schemes
            // ("haos_joblevelscm", "haos_jobgradescm", keyed by id) and their levels and grades ("haos_joblevel",
            // "haos_jobgrade" rows with "name" and "joblevelscm" / "jobgradescm"); a job's range is its scheme's levels
            case "haos.IHAOSAdminOrgService.queryAdminOrgInfo": return queryAdminOrgInfo(args);
            case "haos.IHAOSPositionService.queryPositionHis": return queryPositionHis(args);
            case "haos.IHAOSPositionService.queryStandardPosition": return queryStandardPosition(args);
            case "haos.IHAOSPositionService.validStandardPositionAndOrg": return validStandardPositionAndOrg(args);
            case "haos.IHAOSPositionService.queryStandardPositionByOrg": return queryStandardPositionByOrg(args);
            case "haos.IHAOSJobService.selectJobHisInfo": return selectJobHisInfo(args);
            case "haos.IHAOSJobService.getJobLevelRangeByJobId": return jobRangeByJobId(args, "level");
            case "haos.IHAOSJobService.getJobGradeRangeByJobId": return jobRangeByJobId(args, "grade");
            case "haos.IHAOSJobService.getJobClassLongNameByJobAndBsed": return jobClassLongName(args);
            case "haos.IHAOSJobService.getJobLevelScmIdByNumberMap": return scmByNumber("haos_joblevelscm", args);
            case "haos.IHAOSJobService.getJobGradeScmIdByNumberMap": return scmByNumber("haos_jobgradescm", args);
            case "haos.IHAOSJobService.getJobLevelRangeByScmId": return rangeByScmId(args, "level");
            case "haos.IHAOSJobService.getJobGradeRangeByScmId": return rangeByScmId(args, "grade");
            // hbpm: the level and grade schemes ("joblevelscm", "jobgradescm") of positions and standard positions by boid
            case "hbpm.IHBPMPositionService.queryJobLevelGradeRangeAndScmByPositionVersion": return schemesOf("haos_position", args);
            case "hbpm.IHBPMPositionService.queryJobLevelGradeRangeAndScmByStdPositionVersion": return schemesOf("haos_stdposition", args);
            // hpfs: development parameters of an application ("hpfs_devparamconfig" rows by "app")
            case "hpfs.IHPFSDevParamConfigService.listDevParamConfigByAppNumber":
                return new HRBaseServiceHelper("hpfs_devparamconfig").query((String) args[0], new QFilter("app", "=", args[1]).toArray());
            // hpfs: person changes
            case "hpfs.IHPFSPersonChgService.crossValidate": return crossValidate(args, new ArrayList<Map<String, Object>>());
            case "hpfs.IHPFSPersonChgService.crossValidateBatch": return crossValidate(args, new HashMap<Long, List<Map<String, Object>>>());
            case "hpfs.IHPFSPersonChgService.getChgRecord": return getChgRecord(args);
            case "hpfs.IHPFSPersonChgService.getChgRuleByActionIds": return getChgRuleByActionIds(args);
            case "hpfs.IHPFSNewChgService.getNewChgRuleByActionIds": return getNewChgRuleByActionIds(args);
            case "hpfs.IHPFSPersonChgService.getActionResByBill": return result(new ArrayList<Long>());
            case "hpfs.IHPFSPersonChgService.getActionResByBillNew": return result(new ArrayList<Map<String, Object>>());
            // haos: staffing
            case "haos.IHAOSStaffService.queryStaffDynamicdimension": return queryStaffDynamicdimension(args);
            case "haos.IHAOSStaffService.getStaffUseInfoDetail": return getStaffUseInfoDetail(args);
            // hdm: this application's own part-time bills
            // haos: dark positions, created as "haos_position" rows of the store
            case "haos.IHAOSPositionService.addDarkPosition": return addDarkPosition(args, "standardposition");
            case "haos.IHAOSPositionService.addDarkPositionByJob": return addDarkPosition(args, "job");
            case "haos.IHAOSPositionService.enableDarkPosition": return enableDarkPosition(args);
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

    /**
     * Employee id to its labour status: a row whose id is the "hrpi_employee" row's "laborrelstatus", with that
     * status's "name" where the employee holds it as a row, and the employee's "labrelstatuscls".
     */
    private static Map<Long, DynamicObject> getEmployeeStatus(Object[] args) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject employee : rows("hrpi_employee", new QFilter("id", "in", list(args[0])))) {
            DynamicObject status = new HRBaseServiceHelper("hbss_laborrelstatus").generateEmptyDynamicObject();
            status.set("id", employee.getLong("laborrelstatus"));
            status.set("name", employee.getString("laborrelstatus.name"));
            status.set("labrelstatuscls", employee.getLong("labrelstatuscls"));
            result.put(employee.getLong("id"), status);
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

    /**
     * (actionIds): action id to its rules, the "hpfs_chgrule" rows of that "chgaction", each with its
     * "beforelaborrelstatus" entry (labour statuses); an action with no row has one rule with no statuses.
     */
    private static Map<String, Object> getChgRuleByActionIds(Object[] args) {
        Map<Long, List<Map<String, Object>>> data = new HashMap<>();
        for (Object actionId : list(args[0])) {
            List<Map<String, Object>> rules = new ArrayList<>();
            for (DynamicObject row : chgRules(actionId)) {
                rules.add(Collections.singletonMap("beforelaborrelstatus", row.getDynamicObjectCollection("beforelaborrelstatus")));
            }
            data.put(((Number) actionId).longValue(), rules);
        }
        return result(data);
    }

    /** (actionIds): action id to {"laborrelstatus": the statuses of its first "hpfs_chgrule" row, or none}. */
    private static Map<String, Object> getNewChgRuleByActionIds(Object[] args) {
        Map<Long, Map<String, Object>> data = new HashMap<>();
        for (Object actionId : list(args[0])) {
            DynamicObject rule = chgRules(actionId).get(0);
            data.put(((Number) actionId).longValue(), Collections.singletonMap("laborrelstatus", rule.getDynamicObjectCollection("laborrelstatus")));
        }
        return result(data);
    }

    private static List<DynamicObject> chgRules(Object actionId) {
        List<DynamicObject> rules = new ArrayList<>(Arrays.asList(rows("hpfs_chgrule", new QFilter("chgaction", "=", actionId))));
        if (rules.isEmpty()) {
            rules.add(new DynamicObject());
        }
        return rules;
    }

    /**
     * ({"sign": "employeeId" | ..., "signList": ids, "status": statuses}): {"success", "data": {id: [{"chgaction",
     * "billId", "chgcategoryName"}]}} of the "hpfs_chgrecord" rows with that "employee" (the sign less "Id") and a
     * "status" among those asked for.
     */
    private static Map<String, Object> getChgRecord(Object[] args) {
        Map<?, ?> param = (Map<?, ?>) args[0];
        String sign = ((String) param.get("sign")).replaceAll("Id$", "");
        Map<Long, List<Map<String, Object>>> data = new HashMap<>();
        for (DynamicObject record : rows("hpfs_chgrecord", new QFilter(sign, "in", list(param.get("signList")))
                .and(new QFilter("status", "in", param.get("status"))))) {
            Map<String, Object> item = new HashMap<>();
            item.put("chgaction", record.getLong("chgaction"));
            item.put("billId", record.getLong("billid"));
            item.put("chgcategoryName", record.getString("chgcategoryname"));
            data.computeIfAbsent(record.getLong(sign), k -> new ArrayList<>()).add(item);
        }
        return result(data);
    }

    /** (bill entity): the staffing dimensions, the "haos_staffdimension" rows as {"staffdimension", "mapfield"}. */
    private static StaffResponse<List<Map<String, String>>> queryStaffDynamicdimension(Object[] args) {
        List<Map<String, String>> data = new ArrayList<>();
        for (DynamicObject dimension : rows("haos_staffdimension", new QFilter("billentity", "=", args[0]))) {
            Map<String, String> item = new HashMap<>();
            item.put("staffdimension", dimension.getString("staffdimension"));
            item.put("mapfield", dimension.getString("mapfield"));
            data.add(item);
        }
        return new StaffResponse<>(true, data);
    }

    /** Cross validation: the request is printed, and nothing conflicts. */
    private static Map<String, Object> crossValidate(Object[] args, Object noConflict) {
        System.err.println("[hpfs crossValidate] " + Arrays.deepToString(args));
        return result(noConflict);
    }

    /**
     * Staffing of each employment asked about, keyed "D" + depemp id: refused with its "reason" where a "haos_staff"
     * row of the org ("adminorg") has "allow" false, else allowed.
     */
    private static StaffResponse<StaffQueryOutParamMap> getStaffUseInfoDetail(Object[] args) {
        StaffQueryOutParamMap data = new StaffQueryOutParamMap();
        for (Object item : list(args[0])) {
            StaffQueryInParam param = (StaffQueryInParam) item;
            StaffQueryOutParam out = new StaffQueryOutParam();
            for (DynamicObject staff : rows("haos_staff", new QFilter("adminorg", "=", param.getOrgTeamId()))) {
                if (!staff.getBoolean("allow")) {
                    out.refuse(staff.getString("reason"));
                }
            }
            data.put("D" + param.getDepEmpId(), out);
        }
        return new StaffResponse<>(true, data);
    }

    /** Data rules allow every row: each id of the "id in" filter maps to true. */
    private static Map<Object, Boolean> matchDataRule(Object[] args) {
        Map<Object, Boolean> result = new HashMap<>();
        for (QFilter filter : (QFilter[]) args[4]) {
            if (filter != null && "id".equals(filter.getProperty())) {
                list(filter.getValue()).forEach(id -> result.put(id, Boolean.TRUE));
            }
        }
        return result;
    }

    // ---- haos ----

    /** (numbers, date): the current rows of the entity with those numbers. */
    private static DynamicObject[] byNumber(String entity, Object[] args) {
        return currentRows(entity, new QFilter("number", "in", list(args[0])));
    }

    private static DynamicObjectCollection collection(DynamicObject[] rows) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(Arrays.asList(rows));
        return result;
    }

    /** (numbers, date): number to the org as a map. */
    private static Map<String, Map<String, Object>> queryAdminorgByNumber(Object[] args) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject org : byNumber("haos_adminorg", args)) {
            result.put(org.getString("number"), flat(org, null));
        }
        return result;
    }

    // ---- haos, hbpm: batch import ----

    /** (orgIds): the id as text to the current "haos_adminorg" row with that id, as a map. */
    private static Map<String, Map<String, Object>> queryAdminOrgInfo(Object[] args) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject org : currentRows("haos_adminorg", new QFilter("id", "in", list(args[0])))) {
            result.put(String.valueOf(org.getLong("id")), flat(org, null));
        }
        return result;
    }

    /** (boids, date): {"hisdata": [position as a map with "job" (0 for none) and "jobVnumber"]}. */
    private static Map<String, Object> queryPositionHis(Object[] args) {
        List<Map<String, Object>> hisdata = new ArrayList<>();
        for (DynamicObject position : currentRows("haos_position", new QFilter("boid", "in", list(args[0])))) {
            Map<String, Object> his = flat(position, null);
            his.put("job", position.getLong("job"));
            his.put("jobVnumber", numberOf("haos_job", position.getLong("job")));
            hisdata.add(his);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("hisdata", hisdata);
        return result(data);
    }

    /** (boids): [standard position as a map with "job.id" (0 for none) and "job.number"]. */
    private static Map<String, Object> queryStandardPosition(Object[] args) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject std : currentRows("haos_stdposition", new QFilter("boid", "in", list(args[0])))) {
            Map<String, Object> item = flat(std, null);
            item.put("job.id", std.getLong("job"));
            item.put("job.number", numberOf("haos_job", std.getLong("job")));
            data.add(item);
        }
        return result(data);
    }

    /** ([{orgId, standardPositionId}]): each pair with "valide", true when the standard position applies to the org. */
    private static Map<String, Object> validStandardPositionAndOrg(Object[] args) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object item : list(args[0])) {
            Map<?, ?> pair = (Map<?, ?>) item;
            long orgId = ((Number) pair.get("orgId")).longValue();
            DynamicObject[] std = currentRows("haos_stdposition", new QFilter("boid", "=", pair.get("standardPositionId")));
            Map<String, Object> valid = new HashMap<>();
            valid.put("standardPositionId", pair.get("standardPositionId"));
            valid.put("orgId", pair.get("orgId"));
            valid.put("valide", std.length > 0 && (std[0].getLong("adminorg") == 0L || std[0].getLong("adminorg") == orgId));
            data.add(valid);
        }
        return result(data);
    }

    /** (orgIds): {"code": 200, "data": [{orgId, standardPositions: [standard position (id = boid)]}]}. */
    private static Map<String, Object> queryStandardPositionByOrg(Object[] args) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object orgId : list(args[0])) {
            List<DynamicObject> positions = new ArrayList<>();
            for (DynamicObject std : currentRows("haos_stdposition",
                    new QFilter("adminorg", "=", orgId).or(new QFilter("adminorg", "is null", null)))) {
                DynamicObject position = new DynamicObject();
                position.set("id", std.getLong("boid"));
                position.set("number", std.getString("number"));
                positions.add(position);
            }
            Map<String, Object> item = new HashMap<>();
            item.put("orgId", orgId);
            item.put("standardPositions", positions);
            data.add(item);
        }
        Map<String, Object> result = result(data);
        result.put("code", 200);
        return result;
    }

    /**
     * (boids, date): [job as a map, its version "id" as text, with "createorg", "jobscmhrid", "jobseqhrid",
     * "jobfamilyhrid", "jobclasshrid"].
     */
    private static Map<String, Object> selectJobHisInfo(Object[] args) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject job : currentRows("haos_job", new QFilter("boid", "in", list(args[0])))) {
            Map<String, Object> his = flat(job, null);
            his.put("id", job.getString("id"));
            his.put("createorg", job.getLong("createorg"));
            his.put("jobscmhrid", job.getLong("jobscm"));
            his.put("jobseqhrid", job.getLong("jobseq"));
            his.put("jobfamilyhrid", job.getLong("jobfamily"));
            his.put("jobclasshrid", job.getLong("jobclass"));
            data.add(his);
        }
        return result(data);
    }

    /**
     * (boids, date): job boid to {"jobLevelScmId", "createOrgId", "jobLevelRange": [{"jobLevelId"}]} (kind "level"),
     * or the same for grades; jobs without a scheme are left out.
     */
    private static Map<Long, Map<String, Object>> jobRangeByJobId(Object[] args, String kind) {
        String name = Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject job : currentRows("haos_job", new QFilter("boid", "in", list(args[0])))) {
            long scmId = job.getLong("job" + kind + "scm");
            if (scmId == 0L) {
                continue;
            }
            List<Map<String, Object>> range = new ArrayList<>();
            for (DynamicObject item : rows("haos_job" + kind, new QFilter("job" + kind + "scm", "=", scmId))) {
                Map<String, Object> one = new HashMap<>();
                one.put("job" + name + "Id", item.getLong("id"));
                range.add(one);
            }
            Map<String, Object> info = new HashMap<>();
            info.put("job" + name + "ScmId", scmId);
            info.put("createOrgId", job.getLong("createorg"));
            info.put("job" + name + "Range", range);
            result.put(job.getLong("boid"), info);
        }
        return result;
    }

    /** (boids, date): job boid to its "jobclassname". */
    private static Map<Long, String> jobClassLongName(Object[] args) {
        Map<Long, String> result = new HashMap<>();
        for (DynamicObject job : currentRows("haos_job", new QFilter("boid", "in", list(args[0])))) {
            if (job.getString("jobclassname") != null) {
                result.put(job.getLong("boid"), job.getString("jobclassname"));
            }
        }
        return result;
    }

    /** (numbers): {"code": 200, "data": [{number, boid (the id), createorg}]} of the scheme entity. */
    private static Map<String, Object> scmByNumber(String entity, Object[] args) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject scm : currentRows(entity, new QFilter("number", "in", list(args[0])))) {
            Map<String, Object> item = new HashMap<>();
            item.put("number", scm.getString("number"));
            item.put("boid", scm.getLong("id"));
            item.put("createorg", scm.getLong("createorg"));
            data.add(item);
        }
        Map<String, Object> result = result(data);
        result.put("code", 200);
        return result;
    }

    /** ([{scmId, joblevelName}]): [{scmId, joblevel: {id, name}}] of the levels with that scheme and name (or grades). */
    private static Map<String, Object> rangeByScmId(Object[] args, String kind) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object param : list(args[0])) {
            Map<?, ?> query = (Map<?, ?>) param;
            for (DynamicObject item : rows("haos_job" + kind, new QFilter("job" + kind + "scm", "=", query.get("scmId"))
                    .and(new QFilter("name", "=", query.get("job" + kind + "Name"))))) {
                DynamicObject value = new DynamicObject();
                value.set("id", item.getLong("id"));
                value.set("name", new OrmLocaleValue(item.getString("name")));
                Map<String, Object> entry = new HashMap<>();
                entry.put("scmId", query.get("scmId"));
                entry.put("job" + kind, value);
                data.add(entry);
            }
        }
        return result(data);
    }

    /** (boids, date): boid to {"jobLevelData", "jobGradeData"}: the scheme's {id, number, ranges (its levels or grades)}. */
    private static Map<Long, Object> schemesOf(String entity, Object[] args) {
        Map<Long, Object> result = new HashMap<>();
        for (DynamicObject position : currentRows(entity, new QFilter("boid", "in", list(args[0])))) {
            Map<String, Object> schemes = new HashMap<>();
            schemes.put("jobLevelData", schemeData(position.getLong("joblevelscm"), "level"));
            schemes.put("jobGradeData", schemeData(position.getLong("jobgradescm"), "grade"));
            result.put(position.getLong("boid"), schemes);
        }
        return result;
    }

    private static Map<String, Object> schemeData(long scmId, String kind) {
        if (scmId == 0L) {
            return null;
        }
        DynamicObject scm = new HRBaseServiceHelper("haos_job" + kind + "scm").queryOne(scmId);
        Map<String, Object> data = new HashMap<>();
        data.put("id", scmId);
        data.put("number", scm == null ? null : scm.getString("number"));
        data.put("ranges", new ArrayList<>(Arrays.asList(rows("haos_job" + kind, new QFilter("job" + kind + "scm", "=", scmId)))));
        return data;
    }

    /** The number of the current row with that boid, null for none. */
    private static String numberOf(String entity, long boid) {
        DynamicObject[] found = boid == 0L ? new DynamicObject[0] : currentRows(entity, new QFilter("boid", "=", boid));
        return found.length == 0 ? null : found[0].getString("number");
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

    // ---- haos: dark positions ----

    /**
     * ([{org, job | standardposition, effect, user}]): each request becomes a new "haos_position" row (a dark
     * position of that org and job or standard position, not yet enabled, with a work role of its own; by job, the
     * standard position is the current "haos_stdposition" of that job); the answer is {code: 200, ErrMsg, data:
     * [{isSuccess, user, org, job | standardposition, position, workrole, standardposition}]}.
     */
    private static Map<String, Object> addDarkPosition(Object[] args, String by) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_position");
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object request : list(args[0])) {
            Map<?, ?> param = (Map<?, ?>) request;
            DynamicObject position = helper.generateEmptyDynamicObject();
            position.set("adminorg", param.get("org"));
            if ("job".equals(by)) {
                position.set("job", param.get("job"));
                DynamicObject[] std = currentRows("haos_stdposition", new QFilter("job", "=", param.get("job")));
                position.set("stdposition", std.length == 0 ? null : std[0].getLong("boid"));
            } else {
                position.set("stdposition", param.get(by));
            }
            position.set("workrole", ORM.create().genLongId("haos_position"));
            position.set("isdark", Boolean.TRUE);
            position.set("enable", "0");
            position.set("bsed", param.get("effect"));
            helper.saveOne(position);
            Map<String, Object> item = new HashMap<>();
            item.put("isSuccess", Boolean.TRUE);
            item.put("user", param.get("user"));
            item.put("org", param.get("org"));
            item.put(by, param.get(by));
            item.put("position", position.getLong("id"));
            item.put("workrole", position.getLong("workrole"));
            item.put("standardposition", position.get("stdposition"));
            data.add(item);
        }
        return darkPositionResult(data);
    }

    /** ([{position}]): those "haos_position" rows are enabled ("enable" "1"). */
    private static Map<String, Object> enableDarkPosition(Object[] args) {
        List<Object> ids = new ArrayList<>();
        list(args[0]).forEach(param -> ids.add(((Map<?, ?>) param).get("position")));
        setEnable(ids, "1");
        return darkPositionResult(new ArrayList<>());
    }

    /** Sets "enable" of the "haos_position" rows with those ids. */
    static void setEnable(Collection<?> positionIds, String enable) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_position");
        for (DynamicObject position : helper.query("enable", new QFilter("id", "in", positionIds).toArray())) {
            position.set("enable", enable);
            helper.updateOne(position);
        }
    }

    private static Map<String, Object> darkPositionResult(List<Map<String, Object>> data) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", 200);
        result.put("ErrMsg", null);
        result.put("data", data);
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
}
