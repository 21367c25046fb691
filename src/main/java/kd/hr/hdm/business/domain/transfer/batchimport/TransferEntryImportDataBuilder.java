/*
 * Turns imported transfer-entry rows, each a wrapper holding a JSON row and a validation context,
 * into complete transfer data through a set of functions that the base builder's pipeline applies.
 * Rows are matched to employee card data by work number, filled from a fixed field mapping, then
 * given company, job, date, bill number and appointment-removal data. Failures are recorded on
 * each row's validation context rather than thrown. State passes between steps through two
 * instance fields, so baseDataNumber2Id must run before getBelongCompany or getOrgChargers, and
 * getPeopleRecordByNumber must run before setBJobInfo.
 */
package kd.hr.hdm.business.domain.transfer.batchimport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;
import kd.hr.hdm.business.common.batch.EntryImportDataBuilder;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.common.batch.JsonObjectUtil;
import kd.hr.hdm.business.domain.transfer.batchimport.handler.OrgImportHandler;
import kd.hr.hdm.business.domain.transfer.repository.BatchTransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.JobExternalService;
import kd.hr.hdm.business.domain.transfer.service.external.PersonExternalService;
import kd.hr.hpfs.common.utils.ObjectUtils;

public class TransferEntryImportDataBuilder extends EntryImportDataBuilder {
    private static final Log LOGGER = LogFactory.getLog(TransferEntryImportDataBuilder.class);
    /**
     * Set only inside the function returned by baseDataNumber2Id. The org steps read its
     * OrgImportHandler, so it must already hold the org ids found in that step.
     */
    private TransferEntryImportNumberToIdBO numberToIdBO;
    /**
     * Employee id from the matched card record mapped to its row. getPeopleRecordByNumber fills it
     * and setBJobInfo reads it. It is never cleared, so it keeps entries across batches run on the
     * same instance, and a later row with the same employee id replaces the earlier one.
     */
    private Map<Long,EntryImportWrapper> employeeIds = new HashMap<>(500);

    /**
     * Maps each row field to the card-record key whose value is wrapped into that field. The map
     * is static, so all instances share it, and getErmanfileMappingMap returns this same instance.
     */
    private static final Map<String,String> ermanfileMap = new HashMap<>(64);
    static {
        ermanfileMap.put("person","person_id");
        ermanfileMap.put("bemployee","employee_id");
        ermanfileMap.put("bmanagescope","managingscope_id");
        ermanfileMap.put("bcmp","cmpemp_id");
        ermanfileMap.put("bdepemp","depemp_id");
        // The value written for this entry is then replaced in getPeopleRecordByNumber by an
        // object whose importprop is id and whose id is the same depemp_id.
        ermanfileMap.put("personfield","depemp_id");
        ermanfileMap.put("ermanfile","id");
        ermanfileMap.put("bhrbu","org_id");
        ermanfileMap.put("bempgroup","empgroup_id");
        ermanfileMap.put("baffiliateorg","affiliateadminorg_id");
        ermanfileMap.put("bcountry","location_country_id");
        ermanfileMap.put("postype","postype_id");
        ermanfileMap.put("posstatus","posstatus_id");
        ermanfileMap.put("bcompany","company_id");
        ermanfileMap.put("borg","adminorg_id");
        ermanfileMap.put("bposition","position_id");
        ermanfileMap.put("bstposition","stdposition_id");
        ermanfileMap.put("bbaselocation","location_id");
        ermanfileMap.put("laborreltype","laborreltype_id");
        ermanfileMap.put("laborrelstatus","laborrelstatus_id");
        ermanfileMap.put("bjob","job_id");
    }


    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> baseDataNumber2Id() {
        return importSource -> {
            // A new object is made each run, so the org handler read by later steps reflects only
            // the current batch.
            numberToIdBO = new TransferEntryImportNumberToIdBO();
            numberToIdBO.number2Id().apply(importSource);
            return importSource;
        };
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> getPeopleRecordByNumber() {
        return importSource -> {
            // Duplicate numbers are sent to the lookup unchanged, and duplicate rows are removed
            // only in the map built below.
            List<String> personNumbers = importSource
                    .stream().map(temp -> temp.getJsonObject().getString("personnumber")).collect(Collectors.toList());
            DynamicObject[] dynamicObjects = PersonExternalService.getInstance().listPrimaryErmanFilesByEmpnumber(personNumbers);
            List<Long> ermanFileIds = Arrays.asList(dynamicObjects).stream().map(temp -> temp.getLong("id")).collect(Collectors.toList());
            List<Map<String, Object>> ermanfileList = PersonExternalService.getInstance().invokeGetCardFields(ermanFileIds);

            // When two rows share a work number, the first row is kept and each later row is
            // marked invalid.
            Map<String, EntryImportWrapper> personnumber = importSource.stream()
                    .collect(Collectors.toMap(temp -> (String) temp.getJsonObject().get("personnumber"), temp -> temp,
                            (oldValue, newValue) -> {
                                newValue.getValidateContext().setCompleteValidResult("getPeopleRecordByNumber", "duplicate personnumber");
                                return oldValue;
                            }));
            // With no card data at all, every row kept in the map gets the no-match message. Later
            // duplicates already hold their duplicate mark.
            if (null == ermanfileList || ermanfileList.isEmpty()) {
                personnumber.forEach((personNumber, entryImportWrapper) -> {
                    entryImportWrapper.getValidateContext().
                            setCompleteValidResult("getPeopleRecordByNumber",
                                    ResManager.loadKDString("无匹配的人员，该人员可能已离职或输入的工号有误。",
                                            "EntryImportDataBuilder_2", "hr-hdm-business",
                                            new Object[0]));
                });
                return importSource;
            }
            // Card records are keyed by number to match personnumber. Duplicate card numbers
            // make toMap throw.
            Map<String, Map<String, Object>> resultMap = ermanfileList.stream().collect(Collectors.toMap(temp -> (String) temp.get("number"), temp -> temp));


            // Rows are handled once per distinct work number. For example, rows "A1", "A1", "B2"
            // with card data only for "A1" fill the first row, leave the second marked duplicate,
            // and mark "B2" as no match.
            personnumber.forEach((personNumber, entryImportWrapper) -> {
                Map<String, Object> ermanfile = resultMap.get(personNumber);
                if (null != ermanfile) {
                    employeeIds.put((Long)ermanfile.get("employee_id"),entryImportWrapper);
                    JSONObject source = entryImportWrapper.getJsonObject();
                    String importName = (String) source.get("ename");
                    String ermanfileName = (String) ermanfile.get("name");
                    // A blank imported name takes the card name. A name equal to the card name is
                    // kept. Any other name marks the row with the name-mismatch message, but the
                    // card fields below are still copied.
                    if (importName == null || importName.equals(ermanfileName)) {
                        entryImportWrapper.getJsonObject().put("ename", ermanfileName);
                    } else {
                        entryImportWrapper.getValidateContext().setCompleteValidResult("importname",String.format(
                                ResManager.loadKDString(
                                        "姓名与工号不匹配。",
                                        "EntryImportDataBuilder_3",
                                        "hr-hdm-business",
                                        new Object[0]), personNumber));
                    }
                    // Every mapping entry is written, including ones whose card value is absent,
                    // so imported values for these keys are overwritten.
                    ermanfileMap.forEach((transferMetaField, ermanfileField) -> {
                        source.put(transferMetaField, genJSONObject(ermanfile, ermanfileField));
                    });
                    // The position type is copied as a raw value, not wrapped the way the mapped
                    // fields are.
                    source.put("bpostpattern", ermanfile.get("apositiontype"));
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("importprop", "id");
                    jsonObject.put("id", ermanfile.get("depemp_id"));
                    source.put("personfield",jsonObject);
                } else {
                    entryImportWrapper.getValidateContext().
                            setCompleteValidResult("getPeopleRecordByNumber",
                                    ResManager.loadKDString("无匹配的人员，该人员可能已离职或输入的工号有误。",
                                            "EntryImportDataBuilder_2", "hr-hdm-business",
                                            new Object[0]));
                }
            });
            return importSource;
        };
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setDefaultFieldValue() {
        // Sets the status codes, originator and stage to fixed values on every row, replacing any
        // imported values. Transfer type and target employee group are set to fixed ids.
        return importSource -> {
            importSource.forEach(temp -> {
                JSONObject importdata = temp.getJsonObject();
                importdata.put("entryauditstatus","A");
                importdata.put("entrybillstatus","A");
                importdata.put("originator","0");
                importdata.put("transferstage","0");
                importdata.put("transfertype", genJSONObject(1563784896172811264L));
                importdata.put("aempgroup", genJSONObject(1010L));
            });
            return importSource;
        };
    }


    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setAffaction() {
        return importSource -> {
            // Delegates to the base class with the affair entity name and the message used when no
            // base-data record matches.
            this.setAffactionId(importSource,"hdm_transfer_hpfs_new",
                    ResManager.loadKDString("变动操作无匹配的基础资料。", "EntryImportValidateServiceImpl_32", "hr-hdm-business", new Object[0]));
            return importSource;
        };
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> getBelongCompany() {
        return importSource -> {
            // The handler is looked up by class simple name. A missing handler or a null
            // numberToIdBO throws here, outside the per-row try.
            OrgImportHandler orgImportHandler = (OrgImportHandler) numberToIdBO.getExecuteHandler().get(OrgImportHandler.class.getSimpleName());
            List<Long> orgIds = orgImportHandler.getOrgIds();
            Map<String, Map<String, Object>> queryMap = AdminOrgExternalService.getInstance().invokeAdminOrgInfoQuery(orgIds);
            for(EntryImportWrapper temp : importSource){
                try {
                    JSONObject jsonObject = temp.getJsonObject();
                    // Result maps are keyed by the org id as a string. A row without aorg, or with
                    // an org missing from the result, throws inside the try, so only that row is
                    // marked invalid and the loop goes on.
                    Map<String, Object> adminOrg = queryMap.get(JsonObjectUtil.jsonObject2Long.apply(temp.getJsonObject(), "aorg").toString());
                    Long belongCompany = (Long)adminOrg.get("belongcompany");
                    // The same belonging company fills both the target company and the reality
                    // company.
                    jsonObject.put("acompany", JsonObjectUtil.genJSONObject.apply(belongCompany));
                    jsonObject.put("arealitycompany", JsonObjectUtil.genJSONObject.apply(belongCompany));
                } catch (Exception exception) {
                    temp.getValidateContext().setCompleteValidResult("getBelongCompany", ResManager
                            .loadKDString("部门没有匹配对应的公司。", "EntryImportDataBuilder_23", "hr-hdm-business",
                                    new Object[0]));
                }
            }
            return importSource;
        };
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> getOrgChargers() {
        return importSource -> {
            OrgImportHandler orgImportHandler = (OrgImportHandler) numberToIdBO.getExecuteHandler().get(OrgImportHandler.class.getSimpleName());
            List<Long>orgIds = orgImportHandler.getOrgIds();
            List<Map<String, Object>> chargePersonInfosQueryResult =
                    PersonExternalService.getInstance().invokeGetMainChargeInfoByOrg(orgIds);
            // Groups charger persons by admin org. For example, records (org 10, person 1) and
            // (org 10, person 2) merge into 10 → [1, 2].
            Map<Long, List<Long>> orgChargerIds = chargePersonInfosQueryResult.stream().collect(Collectors
                    .toMap(temp -> (Long)temp.get("adminorg"), temp -> {
                        ArrayList<Long> list = new ArrayList<>();
                        list.add((Long)temp.get("person"));
                        return list;
                    }, (oldValue, newValue) -> {
                        oldValue.addAll(newValue);
                        return oldValue;
                    }));
            importSource.forEach(temp -> {
                JSONObject aorgJsonObject = temp.getJsonObject().getJSONObject("aorg");
                // Rows with no aorg or an org that has no chargers are skipped without any
                // validation mark.
                Long orgid = aorgJsonObject == null ? null : aorgJsonObject.getLong("id");
                // 部门负责人 json
                List<Long> orgPersonChargerIds = orgChargerIds.get(orgid);
                if(orgPersonChargerIds == null){
                    return;
                }
                JSONObject jsonObject1 = temp.getJsonObject();
                JSONArray jsonArray = new JSONArray();
                orgPersonChargerIds.forEach(temp1 -> {
                    JSONObject jsonObject = genJSONObject(temp1);
                    jsonArray.add(jsonObject);
                });
            });
            return importSource;
        };

    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setPositionJob() {
        return importSource -> {
            return importSource;
        };
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setStpositionJob() {
        return importSource -> {
            return importSource;
        };
    }

    @Override
    public Predicate<List<EntryImportWrapper>> validateStdPosition() {
        // 标准岗位不做校验
        return entryImportWrapperList -> true;
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setBJobInfo() {
        return importSource -> {
            // Dotted names fetch the scheme of the job level and job grade. The employee field is
            // what links each record back to its row.
            String selectProps = "hrbu,joblevel,jobgrade,job,jobscm,jobclass,jobfamily,jobseq,joblevel.joblevelscm,jobgrade.jobgradescm,employee";
            List<Long> employeeIdList = new ArrayList<>(employeeIds.keySet());
            List<Map<String, Object>> jobGradeList = PersonExternalService.getInstance().listBatchPropEmployeeAttachs(employeeIdList, selectProps, "hrpi_empjobrel");
            // A null result is treated as a failed query and marks every row. An empty result
            // means no job data, and rows are left as they are.
            if (jobGradeList == null) {
                importSource.forEach(temp -> {
                    temp.getValidateContext().setCompleteValidResult("setBJobInfo", "listBatchPropEmployeeAttachs error");
                });
                return importSource;
            }
            if (jobGradeList.isEmpty() || jobGradeList.size() == 0) {
                return importSource;
            }
            // Records without a job give 0 as the id sent for class-name lookup, and their class
            // text then falls back to an empty string.
            List<Long> jobid = jobGradeList.stream().map(temp -> (Long) temp.getOrDefault("job", 0L)).collect(Collectors.toList());
            Map<Long, String> jobClassInfoMap = JobExternalService.getInstance().invokeGetJobClassLongNameByJobAndBsed(jobid, new Date());
            jobGradeList.forEach(jobInfo->{
                Long bjoborg = (Long)jobInfo.get("hrbu");
                Long employee = (Long)jobInfo.get("employee");
                EntryImportWrapper entryImportWrapper = employeeIds.get(employee);
                // Records whose employee did not come from a matched row in this builder are
                // ignored.
                if(entryImportWrapper == null){
                    return;
                }
                LOGGER.info("Transferbill jobhrbu is {}.",bjoborg);
                // A business unit of 0 marks the row invalid, but the job fields are still copied
                // below.
                if(bjoborg == 0){
                    entryImportWrapper.getValidateContext().setCompleteValidResult("setBJobInfo", "listBatchPropEmployeeAttachs error");
                }
                JSONObject importInfo = entryImportWrapper.getJsonObject();
                importInfo.put("bjoborg",genJSONObject(jobInfo.get("hrbu")));
                importInfo.put("bevaluationjob",genJSONObject(jobInfo.get("job")));
                importInfo.put("bjobgradescm", genJSONObject(jobInfo.get("jobgrade.jobgradescm")));
                importInfo.put("bjobgrade", genJSONObject(jobInfo.get("jobgrade")));
                importInfo.put("bjoblevelscm", genJSONObject(jobInfo.get("joblevel.joblevelscm")));
                importInfo.put("bjoblevel", genJSONObject(jobInfo.get("joblevel")));

                // The target job org is always set from the current business unit, even when the
                // imported target job fields are kept.
                importInfo.put("ajoborg",genJSONObject(jobInfo.get("hrbu")));
                // If a row imports only ajobgrade, it keeps its imported target job, level, grade,
                // scheme, family, class and sequence, and gets no class text. Only the "b" fields
                // and ajoborg are filled for it.
                if( importInfo.get("aevaluationjob") != null
                        || importInfo.get("ajoblevel") != null
                        || importInfo.get("ajobgrade") != null){
                    // 任一存在数据不更新
                    return;
                }
                importInfo.put("aevaluationjob",genJSONObject(jobInfo.get("job")));
                importInfo.put("ajobgradescm", genJSONObject(jobInfo.get("jobgrade.jobgradescm")));
                importInfo.put("ajobgrade", genJSONObject(jobInfo.get("jobgrade")));
                importInfo.put("ajoblevelscm", genJSONObject(jobInfo.get("joblevel.joblevelscm")));
                importInfo.put("ajoblevel", genJSONObject(jobInfo.get("joblevel")));

                importInfo.put("ajobscm",genJSONObject(jobInfo.get("jobscm")));
                importInfo.put("ajobfamily",genJSONObject(jobInfo.get("jobfamily")));
                importInfo.put("ajobclass",genJSONObject(jobInfo.get("jobclass")));
                importInfo.put("ajobseq",genJSONObject(jobInfo.get("jobseq")));

                // The class long name is queried as of today's date. The same text fills both the
                // before and after class text.
                String jobAllClass = jobClassInfoMap.getOrDefault((Long) jobInfo.get("job"), "");
                importInfo.put("bjobclasstext",jobAllClass);
                importInfo.put("ajobclasstext",jobAllClass);
            });
            return importSource;
        };
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setRealityDate() {
        return importSource -> {
            importSource.forEach(temp -> {
                JSONObject jsonObject = temp.getJsonObject();
                // The planned date serves as both transfer date and reality date. A missing
                // plandate puts null in both.
                Date date = jsonObject.getDate("plandate");
                jsonObject.put("transferdate",date);
                jsonObject.put("realitydate",date);
            });
            return importSource;
        };
    }


    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> genBillNo() {
        return importSource -> {
            // One empty batch-bill object is built once and reused as the code-rule context for
            // every row.
            DynamicObject dynamicObject = BatchTransferBillRepository.getServiceHelper().generateEmptyDynamicObject();
            importSource.forEach(temp -> {
                // The code rule is called once per row with a one-element list, and the first
                // returned number becomes that row's entry bill number.
                List<String> hdm_transferbatchentry = CodeRuleServiceHelper.getNumbers("hdm_transferbatchentry", Collections.singletonList(dynamicObject));
                temp.getJsonObject().put("ebillno",hdm_transferbatchentry.get(0));
            });
            return importSource;
        };
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setAppremoveInfo() {
        return importSource -> {
            importSource.forEach(temp -> {
                String appDispatchNum = temp.getJsonObject().getString("appdispatchnum");
                JSONObject employee = temp.getJsonObject().getJSONObject("bemployee");
                Long employeeId = employee == null ? null : employee.getLong("id");
                // Rows without a before employee id are skipped. Otherwise one lookup per row uses
                // the dispatch number and employee id, and only a found relation sets appremoverel
                // to its id.
                if(!ObjectUtils.isEmpty(employeeId)) {
                    DynamicObject appointRemoveRelObj = ITransferBillApplicationService.getInstance()
                            .getAppointRemoveRelObj(appDispatchNum, employeeId);
                    if (!HRObjectUtils.isEmpty(appointRemoveRelObj)) {
                        temp.getJsonObject().put("appremoverel", JsonObjectUtil.genJSONObject.apply(appointRemoveRelObj.getLong("id")));
                    }
                }
            });

            return importSource;
        };
    }

    @Override
    public Map<String, String> getErmanfileMappingMap() {
        // Returns the shared static map itself, so any change a caller makes affects every
        // instance.
        return ermanfileMap;
    }
}
