/*
 * Resolves the standard-position numbers in part-time batch import rows to position ids in three
 * steps. cacheNumnbers collects each row's astdposition number into a shared set. The function
 * from listAllIdByNumber then queries all collected numbers in one call and stores the enabled
 * results keyed by number. number2Id then rewrites each row with the matched boid, number and
 * name. number2Id reads the map that the batch query fills, so it must run after that query or
 * every row is reported unmatched. Lookup failures mark the row with a validation message instead
 * of propagating.
 */
package kd.hr.hdm.business.domain.parttime.batchimport.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hdm.business.common.batch.AbstractImportHandler;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.common.batch.JsonObjectUtil;
import kd.hr.hdm.business.domain.parttime.batchimport.PartTimeEntryImportNumberToIdBO;
import kd.hr.hdm.business.domain.transfer.service.external.AdminOrgExternalService;

public class PartTimeStpositionImportHandler extends AbstractImportHandler {
    private static final Log LOGGER = LogFactory.getLog(PartTimeStpositionImportHandler.class);

    /**
     * Collects one id per row resolved by number2Id, so repeated numbers add repeated ids.
     */
    private List<Long> stpositionIds = new ArrayList<>();
    /**
     * Numbers gathered by cacheNumnbers; the set removes repeats so each number is queried once.
     */
    Set<String> stpositionList = new HashSet<>();
    /**
     * number：stPosition
     */
    private Map<String, Map<String, Object>> astpositionMap = new HashMap<>();

    public PartTimeStpositionImportHandler(PartTimeEntryImportNumberToIdBO transferEntryImportNumberToIdBO) {
        super(transferEntryImportNumberToIdBO);
    }


    @Override
    public void cacheNumnbers(EntryImportWrapper entryImportWrapper) {
        JSONObject jsonObject = entryImportWrapper.getJsonObject();
        // Rows without an astdposition object add nothing to the batch query.
        JSONObject baseData = jsonObject.getJSONObject("astdposition");
        if (baseData == null) {
            return;
        }
        String number = baseData.getString("number");
        stpositionList.add(number);
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        return importSource -> {
            try {
                LOGGER.info("start genStpoistionNumberIdMap");
                // With no numbers cached, the external query is skipped, rows pass through
                // unchanged and the map stays empty.
                if(stpositionList.isEmpty()){
                    return importSource;
                }
                Map<String, Object> position = AdminOrgExternalService.getInstance().queryStdPositionByNumber(
                        new ArrayList<>(stpositionList), new Date());
                List<Map<String, Object>> data = (List<Map<String, Object>>) position.get("data");
                // Only entries whose enable is "1" are kept; if the service returns number P01
                // twice, the merge function keeps the first record.
                Map<String, Map<String, Object>> collect = data.stream()
                        .filter(temp -> "1".equals(temp.get("enable")))
                        .collect(Collectors.toMap(temp -> (String)temp.get("number"), Function.identity(), (k1, k2) -> k1));
                setAstpositionMap(collect);

                LOGGER.info("end genStpoistionNumberIdMap");
            } catch (Exception exception) {
                LOGGER.error("StpositionImportHandler stPoistionNumber2Id error exception: ", exception);
                LOGGER.error("StpositionImportHandler stPoistionNumber2Id invokeParam : {}", importSource.toString());
                // When the batch query fails, no number can be resolved, so every row carrying an
                // astdposition gets the no-match message.
                importSource.forEach(temp -> {
                    JSONObject stposition = temp.getJsonObject().getJSONObject("astdposition");
                    if(stposition != null) {
                        temp.setCompleteValidResult("stpositionNumber2Id", ResManager.loadKDString("兼职标准岗位编码无匹配的基础资料。",
                                "PartTimeStpositionImportHandler_0",
                                "hr-hdm-business", new Object[0]));
                    }
                });
            }
            return importSource;
        };
    }

    @Override
    public void number2Id(EntryImportWrapper entryImportWrapper) {

        try {
            LOGGER.info("start stpositionNumber2Id");
            JSONObject importSource = entryImportWrapper.getJsonObject();

            String positionType = importSource.getString("apositiontype");

            // Rows whose position type is not the localized standard-position label are left
            // untouched; a missing apositiontype throws here and the catch below marks the row
            // unmatched.
            if(!positionType.equals(ResManager.loadKDString("标准岗位", "EntryImportNumberToIdBO_2", "hr-hdm-business", new Object[0])))
                return;

            String number = (String) ((JSONObject)importSource.get("astdposition")).get("number");
            // A number that was not returned or not enabled yields null here, so the next line
            // throws and the catch block records the no-match message.
            Map<String, Object> astpositionInfoMap = astpositionMap.get(number);

           Long positionId = (Long)astpositionInfoMap.get("boid");

            // Covers a matched record that carries no boid.
            if(positionId == null){
                entryImportWrapper.setCompleteValidResult("stpositionNumber2Id", ResManager.loadKDString("兼职标准岗位编码无匹配的基础资料。",
                        "PartTimeStpositionImportHandler_0",
                        "hr-hdm-business", new Object[0]));
                return;
            }
            stpositionIds.add(positionId);


            // The imported astdposition object is replaced by one built from the id, while the
            // original number and the service's name are kept in separate fields.
            JSONObject astdposition = JsonObjectUtil.genJSONObject.apply(positionId);
            astdposition.put("boid", positionId);
            importSource.put("astdposition", astdposition);
            importSource.put("astdposition_no", number);
            importSource.put("astdposition_name", astpositionInfoMap.get("name"));


            LOGGER.info("end stpositionNumber2Id stpositionId :", positionId);

        } catch (Exception exception) {
            // Any unexpected error is turned into the same no-match result, so one bad row does
            // not stop the batch.
            LOGGER.error("error stpositionNumber2Id exception:", exception);
            entryImportWrapper.setCompleteValidResult("stpositionNumber2Id", ResManager.loadKDString("兼职标准岗位编码无匹配的基础资料。",
                    "PartTimeStpositionImportHandler_0",
                    "hr-hdm-business", new Object[0]));
        }
    }


    public List<Long> getStpositionIds() {
        return stpositionIds;
    }

    public Set<String> getStpositionList() {
        return stpositionList;
    }

    public void setStpositionIds(List<Long> stpositionIds) {
        this.stpositionIds = stpositionIds;
    }

    public void setStpositionList(Set<String> stpositionList) {
        this.stpositionList = stpositionList;
    }

    public Map<String, Map<String, Object>> getAstpositionMap() {
        return astpositionMap;
    }

    /**
     * Replaces the whole map, so each batch query discards entries from an earlier run.
     */
    public void setAstpositionMap(Map<String, Map<String, Object>> astpositionMap) {
        this.astpositionMap = astpositionMap;
    }
}
