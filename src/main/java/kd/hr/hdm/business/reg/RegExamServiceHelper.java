/*
 * Keeps the data for regularization exams. Each employee has one result record, and each examiner
 * has a detail record whose item lines are copied from an exam template. The flow:
 * updateExamResultWhenAddExam saves the result and may reset it. sendExamMessageToUser reserves a
 * detail id and notifies an examiner with a link to the reply form. newExamDetails then creates
 * the details under those reserved ids, keyed by message id. The isnewest flag on details is
 * shared state: the updateOldExamDetails overloads clear it on superseded rows, and getScore
 * averages only rows where it is still set.
 */
package kd.hr.hdm.business.reg;

import java.math.BigDecimal;
import java.util.ArrayList;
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

public class RegExamServiceHelper {

    private static final String PAGE_REGEXAMRESULT = "hdm_regexamresult";
    private static final String PAGE_REGEXAMDETAILS = "hdm_regexamdetails";
    private static final String PAGE_REGEXAMTEMPLATE = "hdm_regtestmodel";

    public static final HRBaseServiceHelper RESULT_SERVICE_HELPER = new HRBaseServiceHelper(PAGE_REGEXAMRESULT);

    public static final HRBaseServiceHelper DETAILS_SERVICE_HELPER = new HRBaseServiceHelper(PAGE_REGEXAMDETAILS);

    public static final HRBaseServiceHelper TEMPLATE_SERVICE_HELPER = new HRBaseServiceHelper(PAGE_REGEXAMTEMPLATE);

    /**
     * Saves the employee's single result record, creating one if the employee has none. A null
     * exam result is stored as an empty string, a null calculation type keeps the stored value,
     * and a null score is stored as zero. The returned map holds resultId and isChangeScore.
     */
    public static Map<String, Object> updateExamResult(Long employee, Long personId, Long templateId, String examResult, String calculateType, BigDecimal score) {

        Map<String, Object> resultMap = new HashMap<>();
        QFilter filter = new QFilter("bemployee", "=", employee);
        DynamicObject result = RESULT_SERVICE_HELPER.queryOne("bemployee,person,template,examresult,calculatetype,examscore", new QFilter[]{filter});
        if (result == null) {
            result = RESULT_SERVICE_HELPER.generateEmptyDynamicObject();
        }

        result.set("bemployee", employee);
        result.set("person", personId);

        if (examResult != null) {
            result.set("examresult", examResult);
        } else {
            result.set("examresult", "");
        }

        if (calculateType != null) {
            result.set("calculatetype", calculateType);
        }

        BigDecimal oldScore = result.getBigDecimal("examscore");
        if (score == null) {
            score = new BigDecimal(0);
        }
        result.set("examscore", score);

        boolean isChangeScore = false;
        // compareTo ignores scale, so a stored 80 and a new 80.00 count as unchanged, while 80 to
        // 85 sets isChangeScore.
        if (score.compareTo(oldScore) != 0) {
            isChangeScore = true;
        }

        DynamicObject saveResult = (DynamicObject) RESULT_SERVICE_HELPER.saveOne(result);

        resultMap.put("resultId", saveResult.getLong("id"));
        resultMap.put("isChangeScore", isChangeScore);

        return resultMap;
    }

    /**
     * Saves the result when examiners are added and reports in isChangeScore whether a non-zero
     * score was wiped. A changed template also supersedes all current details of the result.
     */
    public static Map<String, Object> updateExamResultWhenAddExam(DynamicObject result, List<Long> examPersons, Long employee, Long personId, Long templateId, String calculateType) {

        Map<String, Object> resultMap = new HashMap<>();
        QFilter employeeFiler = new QFilter("bemployee", "=", employee);
        QFilter askPersonFilter = new QFilter("examperson_id", "in", examPersons);
        QFilter filter = new QFilter("isnewest", "=", Boolean.TRUE);

        // Counts the employee's current detail rows that belong to the requested examiners.
        DynamicObject[] details = DETAILS_SERVICE_HELPER.query("id", new QFilter[]{employeeFiler, askPersonFilter, filter});

        Long oldTemplate = null;

        if (result == null) {
            result = RESULT_SERVICE_HELPER.generateEmptyDynamicObject();
        } else {
            oldTemplate = (Long) result.get("template_id");
        }

        // Reset the result when the exam persons or the template have changed
        boolean isChangeScore = false;
        // Resets the result if the examiner count does not match those current rows or the
        // template differs. Example: three examiners but only two current details gives 3 != 2, so
        // examresult and examscore are cleared. A new result has oldTemplate null, so any given
        // template counts as a change.
        if (examPersons.size() != details.length || !templateId.equals(oldTemplate)) {
            BigDecimal oldScore = result.getBigDecimal("examscore");
            if (oldScore.compareTo(new BigDecimal(0)) != 0) {
                isChangeScore = true;
            }

            result.set("examresult", "");
            result.set("examscore", new BigDecimal(0));
        }

        result.set("bemployee", employee);
        result.set("person", personId);
        if (templateId != null) {
            result.set("template", templateId);
        }

        if (calculateType != null) {
            result.set("calculatetype", calculateType);
        }

        DynamicObject saveResult = (DynamicObject) RESULT_SERVICE_HELPER.saveOne(result);
        Long resultId = saveResult.getLong("id");

        // Runs only when a previous template existed and was replaced; it marks every current
        // detail of this result as no longer newest.
        if (oldTemplate != null && !oldTemplate.equals(templateId)) {
            List<Long> resultIdList = new ArrayList<>();
            resultIdList.add(resultId);
            updateOldExamDetails(resultIdList);
        }

        resultMap.put("resultId", resultId);
        resultMap.put("isChangeScore", isChangeScore);
        return resultMap;
    }

    /**
     * Creates one detail per examiner, reading examPersonIds and messageIds by the same index, so
     * both lists must line up. Each detail takes its id from detailMap, keyed by message id, so it
     * reuses the id that was reserved and placed in the reply link when the message was sent.
     */
    public static void newExamDetails(Long employee, Long personId, Long templateId, List<Long> examPersonIds, Long resultId, List<Long> messageIds, Map<Long, Long> detailMap, Map<Long, String> roleMap) {
        DynamicObjectCollection itemEntry = getTemplateEntry(templateId);
        int size = examPersonIds.size();
        DynamicObjectCollection detailsObjects = new DynamicObjectCollection();
        for (int i = 0; i < size; i++) {
            DynamicObject detailsObject = DETAILS_SERVICE_HELPER.generateEmptyDynamicObject();
            detailsObject.set("id", detailMap.get(messageIds.get(i)));
            detailsObject.set("bemployee", employee);
            detailsObject.set("person", personId);
            detailsObject.set("template", templateId);
            detailsObject.set("examperson", examPersonIds.get(i));
            detailsObject.set("role", roleMap.get(examPersonIds.get(i)));
            detailsObject.set("result", resultId);
            detailsObject.set("message", messageIds.get(i));
            detailsObject.set("initiator", RequestContext.get().getCurrUserId());
            detailsObject.set("initiatetime", new Date());
            // New details start with status "1020" and as the newest row for their examiner.
            detailsObject.set("status", "1020");
            detailsObject.set("isnewest", Boolean.TRUE);

            DynamicObjectCollection detailsEntryObjects = DETAILS_SERVICE_HELPER.generateEmptyEntryCollection(detailsObject, "entryentity");

            // Each detail gets its own copy of the template's item lines (type, item, sequence),
            // to be filled in by that examiner.
            for (DynamicObject itemObject : itemEntry) {
                DynamicObject detailsItemObject = DETAILS_SERVICE_HELPER.generateEmptyEntryDynamicObject("entryentity");
                detailsItemObject.set("examtype", itemObject.get("regexamtype"));
                detailsItemObject.set("examitem", itemObject.get("regexamitem"));
                detailsItemObject.set("seq", itemObject.get("seq"));
                detailsEntryObjects.add(detailsItemObject);
            }

            detailsObject.set("entryentity", detailsEntryObjects);
            detailsObjects.add(detailsObject);
        }
        // All details of the call are stored in a single save.
        DETAILS_SERVICE_HELPER.save(detailsObjects);
    }

    public static Map<String, Long> sendExamMessageToUser(Long ermanFileId, Long examPerson, String messageTemplateNumber) {
        Map<String, Long> resultMap = new HashMap<>();
        // The id is generated before the detail exists, so the reply link can name the detail that
        // newExamDetails will later create with this id.
        Long detailId = ORM.create().genLongId(PAGE_REGEXAMDETAILS);
        // The link opens the exam reply form with the reserved detail id and the employee file id
        // as parameters.
        String contentUrl = UrlService.getDomainContextUrl() + "/?formId=hdm_regexamreply&detailId=" + detailId + "&ermanfile=" + ermanFileId;
        LocaleString tag = ResManager.getLocaleString("\u8f6c\u6b63\u8003\u8bc4", "RegExamServiceHelper_4", "hr-hdm-business");
	    long messageId = RegMessageServiceHelper.sendMessageNotice(contentUrl, Collections.singletonList(examPerson), messageTemplateNumber, ermanFileId, tag);
        resultMap.put("messageId", messageId);
        resultMap.put("detailId", detailId);
        return resultMap;
    }

    /**
     * Averages the scores of the result's current details, with the calculation type choosing
     * which details count. "A" uses only details with role "A". "B" uses all of them. "C" excludes
     * the detail whose examiner is the user linked to the evaluated person. Any other type, or no
     * matching details, yields zero.
     */
    public static BigDecimal getScore(Long resultId) {
        QFilter commonFilter = new QFilter("result", "=", resultId).and("isnewest", "=", Boolean.TRUE);

        DynamicObject[] detailObjects = null;

        DynamicObject resultObject = RESULT_SERVICE_HELPER.queryOne("person,calculatetype", resultId);
        String calType = resultObject.getString("calculatetype");
        switch (calType) {
            case "A":
                QFilter otherFilter1 = new QFilter("role", "=", "A");
                detailObjects = DETAILS_SERVICE_HELPER.query("score", new QFilter[]{commonFilter, otherFilter1});
                break;
            case "B":
                detailObjects = DETAILS_SERVICE_HELPER.query("score", new QFilter[]{commonFilter});
                break;
            case "C":
                Long personId = resultObject.getLong("person");
                List<Long> personIdList = new ArrayList<>();
                personIdList.add(personId);
                Map<Long, Long> userIdMap = RegPeronalBillHelper.getInstance().queryUserIdMap(personIdList);
                QFilter otherFilter2 = new QFilter("examperson", "!=", userIdMap.get(personId));
                detailObjects = DETAILS_SERVICE_HELPER.query("score", new QFilter[]{commonFilter, otherFilter2});
                break;
            default:
                break;
        }

        if (detailObjects != null && detailObjects.length > 0) {
            BigDecimal score = new BigDecimal(0);
            for (DynamicObject detailObject : detailObjects) {
                score = score.add(detailObject.getBigDecimal("score"));
            }
            BigDecimal sizeBD = new BigDecimal(detailObjects.length);
            // Two decimals, rounding mode 4 (half-up). Example: 80 + 85 = 165, divided by 2 gives
            // 82.50; 80 + 85 + 86 = 251, divided by 3 gives 83.67.
            return score.divide(sizeBD, 2, 4);
        }

        return new BigDecimal(0);
    }

    public static void updateOldExamDetails(List<Long> resultIds) {

        int size = resultIds.size();
        // Returns at once on an empty list, so no query with an empty "in" filter is run.
        if (size == 0) {
            return;
        }
        QFilter resultFilter = new QFilter("isnewest", "=", Boolean.TRUE).and(new QFilter("result", "in", resultIds));
        DynamicObject[] detailsObjects = DETAILS_SERVICE_HELPER.query("isnewest", new QFilter[]{resultFilter});
        for (DynamicObject detailsObject : detailsObjects) {
            detailsObject.set("isnewest", Boolean.FALSE);
        }
        DETAILS_SERVICE_HELPER.update(detailsObjects);
    }

    /**
     * Supersedes the employee's earlier current details from the given examiners, leaving only the
     * detail with detailId marked newest.
     */
    public static void updateOldExamDetails(Long employee, List<Long> examPersonIds, Long detailId) {
        QFilter commonFilter = new QFilter("bemployee", "=", employee).and("isnewest", "=", Boolean.TRUE);
        QFilter personFilter = new QFilter("examperson", "in", examPersonIds);
        QFilter pkFilter = new QFilter("id", "!=", detailId);
        DynamicObject[] objects = DETAILS_SERVICE_HELPER.query("isnewest", new QFilter[]{commonFilter, personFilter, pkFilter});
        if (objects.length > 0) {
            for (DynamicObject object : objects) {
                object.set("isnewest", Boolean.FALSE);
            }
            DETAILS_SERVICE_HELPER.update(objects);
        }
    }

    /**
     * Loads the exam template and returns its item lines, which newExamDetails copies into each
     * detail.
     */
    private static DynamicObjectCollection getTemplateEntry(Long templateId) {
        DynamicObject templateObjects = TEMPLATE_SERVICE_HELPER.queryOne(templateId);
        return templateObjects.getDynamicObjectCollection("entryentity");
    }
}
