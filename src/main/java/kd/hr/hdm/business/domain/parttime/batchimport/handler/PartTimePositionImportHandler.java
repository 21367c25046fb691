/*
 * Resolves the part-time position number on each import row to the position's boid and name. Calls
 * must follow the pattern shared with the sibling handlers: cacheNumnbers fills positionList, the
 * function from listAllIdByNumber queries position history once for those numbers at the current
 * date and keeps enabled records in apositionMap, and number2Id rewrites matching rows from that
 * map. Failures at either stage become a "positionNumber2Id" validation message on the affected
 * rows. Resolved ids are also collected in positionIds.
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

/**
 * @Description 任职信息导入-兼职岗位导入处理器
 */
public class PartTimePositionImportHandler extends AbstractImportHandler {

    private static final Log LOGGER = LogFactory.getLog(PartTimePositionImportHandler.class);

    /**
     * A set, so each distinct position number is queried once however many rows repeat it.
     */
    private Set<String> positionList = new HashSet<>();

    /**
     * Enabled position number to its full record from the query. Only "boid" and "name" are read
     * back out of it.
     */
    private Map<String, Map<String, Object>> apositionMap = new HashMap<>();

    /**
     * Filled in number2Id before the row's object is rewritten, one entry per resolved row, with
     * duplicates kept.
     */
    private List<Long> positionIds = new ArrayList<>();

    public PartTimePositionImportHandler(PartTimeEntryImportNumberToIdBO transferEntryImportNumberToIdBO) {
        super(transferEntryImportNumberToIdBO);
    }

    @Override
    public void cacheNumnbers(EntryImportWrapper entryImportWrapper) {
        JSONObject baseData = entryImportWrapper.getJsonObject().getJSONObject("aposition");
        if (baseData == null) {
            return;
        }
        String number = baseData.getString("number");
        positionList.add(number);
    }

    @Override
    public Function<CopyOnWriteArrayList<EntryImportWrapper>, CopyOnWriteArrayList<EntryImportWrapper>> listAllIdByNumber() {
        return importSource -> {
            try {
                LOGGER.info("start genPoistionNumberIdMap");
                // With nothing collected, the function returns straight away. It makes no query
                // and leaves apositionMap unchanged.
                if (this.positionList.isEmpty()) {
                    return importSource;
                }
                Map<String, Object> position = AdminOrgExternalService.getInstance().queryPositionHisByNumber(new ArrayList<>(this.positionList), new Date());
                if (importSource.size() <= 500) {
                    LOGGER.info("EntryImportSerivceImpl poistionNumber2Id invokeResult : {} ", position.toString());
                }
                // The records sit under the result's "data" key. Only those with "enable" equal to
                // "1" are kept, keyed by number, and the first record wins when numbers repeat;
                // for example, P01 then P01 again keeps the earlier P01.
                List<Map<String, Object>> data = (List<Map<String, Object>>) position.get("data");
                Map<String, Map<String, Object>> collect = data.stream().filter(temp -> temp.get("enable").
                        equals("1")).collect(Collectors.toMap(temp -> (String) temp.get("number"), Function.identity(), (k1, k2) -> k1));
                this.setApositionMap(collect);
                LOGGER.info("end genPoistionNumberIdMap");
            } catch (Exception e) {
                LOGGER.error("EntryImportSerivceImpl poistionNumber2Id error exception is : ", e);
                LOGGER.error("EntryImportSerivceImpl poistionNumber2Id invokeParam : {}", importSource.toString());
                // The map is not replaced after a failure. Only rows carrying an aposition object
                // are flagged.
                importSource.forEach(temp -> {
                    JSONObject postion = temp.getJsonObject().getJSONObject("aposition");
                    if (postion != null) {//待导入参数里面有才做处理
                        temp.getValidateContext().setCompleteValidResult("positionNumber2Id", ResManager.loadKDString("兼职岗位编码无匹配的基础资料。", "PartTimePositionImportHandler_0", "hr-hdm-business"));
                    }
                });
            }
            return importSource;
        };
    }

    @Override
    public void number2Id(EntryImportWrapper entryImportWrapper) {
        try {
            LOGGER.info("start positionNumber2Id");
            JSONObject importSource = entryImportWrapper.getJsonObject();
            String postpattern = importSource.getString("apositiontype");
            // Only rows whose position type equals the localized position label (resource
            // EntryImportNumberToIdBO_0) are handled. This mirrors the job handler, which takes
            // the job label instead.
            if (!postpattern.equals(ResManager.loadKDString("岗位", "EntryImportNumberToIdBO_0", "hr-hdm-business"))) {
                return;
            }
            String number = (String) ((JSONObject) entryImportWrapper.getJsonObject().get("aposition")).get("number");
            // When the number has no enabled record, the lookup returns null. The next line then
            // throws, and the catch records the same message as an unmatched boid.
            Map<String, Object> positonInfoMap = this.apositionMap.get(number);
            Long positionId = (Long) positonInfoMap.get("boid");
            if (positionId == null) {
                entryImportWrapper.getValidateContext().setCompleteValidResult("positionNumber2Id", ResManager.loadKDString("兼职岗位编码无匹配的基础资料。", "PartTimePositionImportHandler_0", "hr-hdm-business"));
                return;
            }
            positionIds.add(positionId);
            // The row's aposition is replaced by an object built from the id, with boid set. The
            // number and looked-up name go to aposition_no and aposition_name.
            JSONObject aposition = JsonObjectUtil.genJSONObject.apply(positionId);
            aposition.put("boid", positionId);
            entryImportWrapper.getJsonObject().put("aposition", aposition);
            entryImportWrapper.getJsonObject().put("aposition_no", number);
            entryImportWrapper.getJsonObject().put("aposition_name", positonInfoMap.get("name"));
            LOGGER.info("end positionNumber2Id positionId:",positionId);
        } catch (Exception e) {
            // Catches any failure for this row, including a missing aposition object or position
            // type, and reports it as an unmatched position number.
            LOGGER.error("error positionNumber2Id exception:", e);
            entryImportWrapper.getValidateContext().setCompleteValidResult("positionNumber2Id", ResManager.loadKDString("兼职岗位编码无匹配的基础资料。", "PartTimePositionImportHandler_0", "hr-hdm-business"));
        }
    }

    public Set<String> getPositionList() {
        return positionList;
    }

    public void setPositionList(Set<String> positionList) {
        this.positionList = positionList;
    }

    public List<Long> getPositionIds() {
        return positionIds;
    }

    public void setPositionIds(List<Long> positionIds) {
        this.positionIds = positionIds;
    }

    public Map<String, Map<String, Object>> getApositionMap() {
        return apositionMap;
    }

    public void setApositionMap(Map<String, Map<String, Object>> apositionMap) {
        this.apositionMap = apositionMap;
    }
}
