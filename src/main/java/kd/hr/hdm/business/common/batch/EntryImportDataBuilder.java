package kd.hr.hdm.business.common.batch;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.domain.repository.config.DevParamConfigRepository;

/**
 * Builds entry rows from imported rows. The subclasses give the steps; build runs them on a batch
 * in the order their reads need. Pass only rows that passed the before-init validation (rows are
 * keyed by work number), and run the after-init validation on the rows that are still error-free.
 * The caller sets on the rows what comes from the batch: the evaluation-control flag and, for
 * part-time, the bill's HR org "mainbillorg".
 */
public abstract class EntryImportDataBuilder {

    private static final Log LOGGER = LogFactory.getLog(EntryImportDataBuilder.class);

    private static final String IMPORTPROP = "importprop";

    private static final String AFFACTION = "affaction";

    /**
     * 变动操作 base data; isnewchgaction marks the new change actions.
     */
    private static final HRBaseServiceHelper CHG_ACTION_HELPER = new HRBaseServiceHelper("hpfs_chgaction");

    public abstract Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> baseDataNumber2Id();

    public abstract Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> getPeopleRecordByNumber();

    public abstract Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setDefaultFieldValue();

    public abstract Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setAffaction();

    public abstract Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> getBelongCompany();

    public abstract Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> getOrgChargers();

    public abstract Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setPositionJob();

    public abstract Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setStpositionJob();

    public abstract Predicate<List<EntryImportWrapper>> validateStdPosition();

    public abstract Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setBJobInfo();

    public abstract Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setRealityDate();

    public abstract Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> genBillNo();

    public abstract Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> setAppremoveInfo();

    public abstract Map<String, String> getErmanfileMappingMap();

    /**
     * Runs every step on the batch: the person records first (later steps read the employees), then
     * the base-data numbers (company, chargers and position jobs read the resolved ids), then the
     * defaults, the change action, the company, the chargers, the position jobs and the standard
     * position check, then the current job information (it defaults only what the import left
     * empty), the dates, the entry numbers and the appointment relation.
     */
    public CopyOnWriteArrayList<EntryImportWrapper> build(CopyOnWriteArrayList<EntryImportWrapper> importSource) {
        if (importSource.isEmpty()) {
            return importSource;
        }
        LOGGER.info("EntryImportDataBuilder build start, rows:{}", importSource.size());
        getPeopleRecordByNumber()
                .andThen(baseDataNumber2Id())
                .andThen(setDefaultFieldValue())
                .andThen(setAffaction())
                .andThen(getBelongCompany())
                .andThen(getOrgChargers())
                .andThen(setPositionJob())
                .andThen(setStpositionJob())
                .apply(importSource);
        validateStdPosition().test(importSource);
        setBJobInfo()
                .andThen(setRealityDate())
                .andThen(genBillNo())
                .andThen(setAppremoveInfo())
                .apply(importSource);
        LOGGER.info("EntryImportDataBuilder build end");
        return importSource;
    }

    /**
     * The card value under the key as a base-data id object.
     */
    protected JSONObject genJSONObject(Map<String, Object> card, String key) {
        return genJSONObject(card.get(key));
    }

    /**
     * A base-data id object {importprop: "id", id}; a number id is held as Long, an id of 0 is
     * left out.
     */
    protected JSONObject genJSONObject(Object id) {
        Object value = id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(IMPORTPROP, "id");
        if (value instanceof Long && (Long) value == 0L) {
            return jsonObject;
        }
        jsonObject.put("id", value);
        return jsonObject;
    }

    /**
     * Resolves each row's imported change action number to its id among the change actions of the
     * kind the development parameter selects (new change actions when it is on). A row whose number
     * matches none gets the message.
     */
    protected void setAffactionId(CopyOnWriteArrayList<EntryImportWrapper> importSource, String devConfigKey, String errorMessage) {
        DynamicObject devConfig = DevParamConfigRepository.queryConfigByBusinessKey(devConfigKey);
        boolean isNewChgAction = devConfig != null && devConfig.getBoolean("businessvalue");
        List<String> numbers = new ArrayList<>(importSource.size());
        importSource.forEach(temp -> {
            String number = getAffactionNumber(temp.getJsonObject());
            if (number != null) {
                numbers.add(number);
            }
        });
        Map<String, Long> numberAndId = new HashMap<>(numbers.size());
        if (!numbers.isEmpty()) {
            DynamicObject[] actions = CHG_ACTION_HELPER.query("id,number,isnewchgaction", new QFilter("number", "in", numbers).toArray());
            for (DynamicObject action : actions) {
                if (action.getBoolean("isnewchgaction") == isNewChgAction) {
                    numberAndId.putIfAbsent(action.getString("number"), action.getLong("id"));
                }
            }
        }
        LOGGER.info("EntryImportDataBuilder setAffactionId {} isNewChgAction:{} actions:{}", devConfigKey, isNewChgAction, numberAndId);
        importSource.forEach(temp -> {
            Long actionId = numberAndId.get(getAffactionNumber(temp.getJsonObject()));
            if (actionId == null) {
                temp.setCompleteValidResult("setAffaction", errorMessage);
                return;
            }
            temp.getJsonObject().put(AFFACTION, genJSONObject(actionId));
        });
    }

    private String getAffactionNumber(JSONObject jsonObject) {
        Object affaction = jsonObject.get(AFFACTION);
        if (affaction instanceof Map) {
            return jsonObject.getJSONObject(AFFACTION).getString("number");
        }
        return affaction == null ? null : affaction.toString();
    }
}
