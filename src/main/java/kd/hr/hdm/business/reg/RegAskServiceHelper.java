/*
 * Stores regularization inquiry data: one result row per employee, one detail row per inquired
 * person, and the notice that links each person to a reply form. sendAskMessageToUser reserves a
 * detail id and puts it in the form URL before any detail row exists. newAskDetails then saves the
 * details with those reserved ids, found through detailMap keyed by message id.
 * updateOldAskDetails clears isnewest on the earlier details of the same people.
 */
package kd.hr.hdm.business.reg;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RegAskServiceHelper {
    public static final HRBaseServiceHelper RESULT_SERVICE_HELPER = new HRBaseServiceHelper("hdm_regaskresult");
    public static final HRBaseServiceHelper DETAILS_SERVICE_HELPER = new HRBaseServiceHelper("hdm_regaskdetails");

    /**
     * Upsert: the existing result row for the employee is reused if found, otherwise a new one is
     * created. A null askResult is stored as an empty string. Returns the id of the saved row.
     */
    public static Long updateAskResult(Long employee, Long personId, String askResult){
        QFilter filter = new QFilter("bemployee","=",employee);
        DynamicObject result = RESULT_SERVICE_HELPER.queryOne("bemployee,person,askresult",new QFilter[]{filter});
        if (result == null) {
            result = RESULT_SERVICE_HELPER.generateEmptyDynamicObject();
        }
        result.set("bemployee",employee);
        result.set("person",personId);
        if (askResult != null){
            result.set("askresult",askResult);
        }else{
            result.set("askresult","");
        }
        DynamicObject saveResult = (DynamicObject) RESULT_SERVICE_HELPER.saveOne(result);
        return saveResult.getLong("id");
    }

    /**
     * askPersonIds and messageIds are parallel by index, and messageIds must hold at least as many
     * entries. For example, index 0 pairs ask person 5 with message 900, and the row id is
     * detailMap.get(900). A person missing from roleMap gets a null role.
     */
    public static void newAskDetails(Long employee, Long personId, List<Long> askPersonIds, Long resultId, List<Long> messageIds, Map<Long, Long> detailMap, Map<Long, String> roleMap){
        int size = askPersonIds.size();
        DynamicObjectCollection detailsObjects = new DynamicObjectCollection();

        for (int i = 0; i < size; i++) {
            DynamicObject detailsObject = DETAILS_SERVICE_HELPER.generateEmptyDynamicObject();
            // The id is set explicitly so the saved row matches the detailId already embedded in
            // the message URL.
            detailsObject.set("id",detailMap.get(messageIds.get(i)));
            detailsObject.set("bemployee",employee);
            detailsObject.set("person",personId);
            detailsObject.set("askperson",askPersonIds.get(i));
            detailsObject.set("role",roleMap.get(askPersonIds.get(i)));
            detailsObject.set("result",resultId);
            detailsObject.set("message",messageIds.get(i));
            detailsObject.set("initiator",RequestContext.get().getCurrUserId());
            detailsObject.set("initiatetime",new Date());
            detailsObject.set("status","1020");
            detailsObject.set("isnewest",Boolean.TRUE);
            detailsObjects.add(detailsObject);
        }
        DETAILS_SERVICE_HELPER.save(detailsObjects);
    }

    public static Map<String, Long> sendAskMessageToUser(Long ermanFileId, Long askPerson, String messageTemplateNumber) {
        Map<String, Long> resultMap = new HashMap<>();
        // The id is generated before the row exists so the reply link can carry it; the row must
        // later be saved under this same id.
        Long detailId = ORM.create().genLongId("hdm_regaskdetails");
        String contentUrl = UrlService.getDomainContextUrl() + "/?formId=hdm_regaskreply&detailId=" + detailId + "&ermanfile=" + ermanFileId;
        LocaleString tag = ResManager.getLocaleString("转正问询", "RegAskServiceHelper_2", "hr-hdm-business");
        long messageId = RegMessageServiceHelper.sendMessageNotice(contentUrl, Collections.singletonList(askPerson), messageTemplateNumber, ermanFileId, tag);
        resultMap.put("messageId", messageId);
        resultMap.put("detailId", detailId);
        return resultMap;
    }

    /**
     * Example: if person 7 has newest rows 10 and 11 and detailId is 11, row 10 gets isnewest
     * false and row 11 stays the newest.
     */
    public static void updateOldAskDetails(Long employee, List<Long> askPersonIds, Long detailId){
        QFilter filter = new QFilter("bemployee","=",employee).and("askperson","in",askPersonIds).and("isnewest","=",Boolean.TRUE).and("id","!=",detailId);
        DynamicObject[] objects = DETAILS_SERVICE_HELPER.query("isnewest", new QFilter[]{filter});
        // The update is skipped when no older newest rows match.
        if (objects.length > 0){
            for (DynamicObject object: objects) {
                object.set("isnewest",Boolean.FALSE);
            }
            DETAILS_SERVICE_HELPER.update(objects);
        }
    }
}
