/*
 * Exercises the inquiry and assessment steps of the regularisation flow against the store that
 * HRBaseServiceHelper.clearStore empties before each test. Each test seeds rows with row(...),
 * calls the service, detail-info and validator helpers in the order the flow uses them, and reads
 * the outcome back through load and rows. In the inquiry test, ids are chained: the message and
 * detail ids returned by sendAskMessageToUser and the result id from updateAskResult feed
 * newAskDetails, and that same detail is then urged, checked for retraction and retired. The
 * assessment test builds a one-item template, creates three scored details and reads the combined
 * score under each scoring mode.
 */
package kd.hr.hdm.business.reg;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.reg.RegTestData.load;
import static kd.hr.hdm.business.reg.RegTestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SimpleFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.reg.validator.RegCommonValidatorHelper;

/**
 * Jobs RG10 (inquiry: send, record, urge, retract) and RG11 (assessment: result, details, score,
 * urge, retract).
 */
class RegAskExamTest {

    /**
     * One validator instance serves all tests; it holds no row data, so clearing the store is
     * enough to isolate them.
     */
    private final RegCommonValidatorHelper validator = RegCommonValidatorHelper.getInstance();

    @BeforeEach
    void setUp() {
        // Ids such as 701, 77 and 81 recur across tests, so without this reset rows from one test
        // would change another's results.
        HRBaseServiceHelper.clearStore();
    }

    @Test
    void inquiryIsSentRecordedAndUrged() {
        // Status 1020 lets an inquiry start, so the validator answers "true"; the guards test
        // shows 1040 answering "false".
        row("hdm_regprocess", "bemployee", 701L, "regstatus", "1020");
        SimpleFormView view = new SimpleFormView(null, new FormShowParameter());
        assertEquals("true", validator.validateAskRegStatus(701L, view).get("validateResult"));

        // The returned map carries "messageId" and "detailId", which later steps join through
        // detailMap.
        Map<String, Long> sent = RegAskServiceHelper.sendAskMessageToUser(901L, 5001L, "hdm_regask");
        Long resultId = RegAskServiceHelper.updateAskResult(701L, 801L, null);
        Map<Long, Long> detailMap = new HashMap<>();
        // Keying the detail id by message id makes newAskDetails fill the detail created by the
        // send, which is why the loaded detail then holds resultId.
        detailMap.put(sent.get("messageId"), sent.get("detailId"));
        Map<Long, String> roleMap = new HashMap<>();
        roleMap.put(5001L, "A");
        RegAskServiceHelper.newAskDetails(701L, 801L, List.of(5001L), resultId, List.of(sent.get("messageId")), detailMap, roleMap);
        DynamicObject detail = load("hdm_regaskdetails", sent.get("detailId"));
        assertEquals(resultId.longValue(), detail.getLong("result"));
        assertEquals("1020", detail.getString("status"));
        assertTrue(detail.getBoolean("isnewest"));

        // Urging sends a further message whose id is larger than the first one; an unknown detail
        // id such as "42" yields 0 instead of an error.
        Long urged = RegDetailInfoHelper.getInstance().urgeRegAsk(String.valueOf(sent.get("detailId")), 901L);
        assertTrue(urged > sent.get("messageId"));
        assertEquals(0L, RegDetailInfoHelper.getInstance().urgeRegAsk("42", 901L));
        assertEquals("true", validator.validateRetractAsk(sent.get("detailId")).get("validateResult"));

        // a newer inquiry of the same person retires the earlier detail
        row("hdm_regaskdetails", "id", 77L, "bemployee", 701L, "askperson", 5001L, "isnewest", Boolean.TRUE);
        // Given the employee, the askers and the id to keep, the call clears isnewest on the older
        // detail of asker 5001 and leaves detail 77 as the newest.
        RegAskServiceHelper.updateOldAskDetails(701L, List.of(5001L), 77L);
        assertFalse(load("hdm_regaskdetails", sent.get("detailId")).getBoolean("isnewest"));
        assertTrue(load("hdm_regaskdetails", 77L).getBoolean("isnewest"));
    }

    @Test
    void inquiryGuards() {
        // Status 1040 stops inquiries, and the validator also stores that status in the page cache
        // under "regstatus".
        row("hdm_regprocess", "bemployee", 701L, "regstatus", "1040");
        // Detail 77 already has an opinion, so the urge and retract guards treat it as handled.
        row("hdm_regaskdetails", "id", 77L, "bemployee", 702L, "opinion", "同意");
        SimpleFormView view = new SimpleFormView(null, new FormShowParameter());
        assertEquals("false", validator.validateAskRegStatus(701L, view).get("validateResult"));
        assertEquals("1040", view.getPageCache().get("regstatus"));
        // For employee 701 the status message wins over the handled-task message, so the status
        // check runs first; for 702, which has no process row, the opinion check answers instead.
        Map<String, String> urge = validator.validateUrgeAsk(77L, 701L);
        assertEquals("员工当前业务状态为“已转正”，问询终止，无法执行催办。", urge.get("msg"));
        assertEquals("当前问询任务已处理，无法执行“催办”操作。", validator.validateUrgeAsk(77L, 702L).get("msg"));
        assertEquals("当前问询任务已处理，无法执行“撤回”操作。", validator.validateRetractAsk(77L).get("msg"));
    }

    @Test
    void assessmentDetailsAndScore() {
        // Person 801 maps to user 5009, who is also the third scorer below.
        row("hrpi_person", "id", 801L, "user", 5009L);
        DynamicObject template = row("hdm_regtestmodel", "id", 61L);
        DynamicObjectCollection items = template.getDynamicObjectCollection("entryentity");
        DynamicObject item = items.addNew();
        item.set("regexamtype", 71L);
        item.set("regexamitem", 72L);
        item.set("seq", 1);
        // Saving the template persists the item added to its entry collection; the details later
        // copy regexamitem 72 from it.
        new HRBaseServiceHelper("hdm_regtestmodel").saveOne(template);

        // With no result id, a new result is created and no score change is reported.
        Map<String, Object> first = RegExamServiceHelper.updateExamResult(701L, 801L, 61L, null, "A", null);
        Long resultId = (Long) first.get("resultId");
        assertEquals(Boolean.FALSE, first.get("isChangeScore"));
        Map<Long, Long> detailMap = new HashMap<>();
        // Message ids 1, 2 and 3 map to details 81, 82 and 83, in the same order as scorers 5001,
        // 5002 and 5009.
        detailMap.put(1L, 81L);
        detailMap.put(2L, 82L);
        detailMap.put(3L, 83L);
        Map<Long, String> roleMap = new HashMap<>();
        roleMap.put(5001L, "A");
        roleMap.put(5002L, "B");
        roleMap.put(5009L, "B");
        RegExamServiceHelper.newExamDetails(701L, 801L, 61L, List.of(5001L, 5002L, 5009L), resultId,
                List.of(1L, 2L, 3L), detailMap, roleMap);
        // Each detail receives the template items, with examitem taken from regexamitem 72.
        DynamicObject detail = load("hdm_regexamdetails", 81L);
        assertEquals(72L, detail.getDynamicObjectCollection("entryentity").get(0).getLong("examitem"));
        setScore(81L, "90");
        setScore(82L, "80");
        setScore(83L, "75");
        // Mode "A" gives 90.00, the score of detail 81, whose scorer 5001 is the only one with
        // role "A".
        assertEquals(new BigDecimal("90.00"), RegExamServiceHelper.getScore(resultId));
        RegExamServiceHelper.updateExamResult(701L, 801L, 61L, null, "B", null);
        // Mode "B" gives 81.67, the mean of all three scores, (90 + 80 + 75) / 3 = 81.666…, kept
        // to two places.
        assertEquals(new BigDecimal("81.67"), RegExamServiceHelper.getScore(resultId));
        RegExamServiceHelper.updateExamResult(701L, 801L, 61L, null, "C", null);
        // Mode "C" gives 85.00, which equals (90 + 80) / 2, the mean without the 75 scored by user
        // 5009, the user of person 801.
        assertEquals(new BigDecimal("85.00"), RegExamServiceHelper.getScore(resultId));
        RegExamServiceHelper.updateExamResult(701L, 801L, 61L, null, "D", null);
        // Mode "D" yields BigDecimal.ZERO, compared here with scale 0 by equals.
        assertEquals(BigDecimal.ZERO, RegExamServiceHelper.getScore(resultId));

        // Passing "1" and an explicit score makes the result report a score change, unlike the
        // first call.
        Map<String, Object> changed = RegExamServiceHelper.updateExamResult(701L, 801L, 61L, "1", "B", new BigDecimal("81.67"));
        assertEquals(Boolean.TRUE, changed.get("isChangeScore"));
        // Retiring by result id clears isnewest on every detail of that result, so none remain
        // newest.
        RegExamServiceHelper.updateOldExamDetails(List.of(resultId));
        assertEquals(0, rows("hdm_regexamdetails", "isnewest", Boolean.TRUE).length);
    }

    /**
     * Loading, setting and saving the detail puts the score into the store, where getScore reads
     * it.
     */
    private static void setScore(long detailId, String score) {
        DynamicObject detail = load("hdm_regexamdetails", detailId);
        detail.set("score", new BigDecimal(score));
        new HRBaseServiceHelper("hdm_regexamdetails").saveOne(detail);
    }

    @Test
    void assessmentUrgeAndGuards() {
        row("hdm_regprocess", "bemployee", 701L, "regstatus", "1020");
        // Employee 702 has status 1050, which blocks urging.
        row("hdm_regprocess", "bemployee", 702L, "regstatus", "1050");
        row("hrpi_person", "id", 801L, "user", 5001L);
        // Detail 81 has a message and no opinion, so it can be urged; detail 82 has an opinion and
        // counts as handled.
        row("hdm_regexamdetails", "id", 81L, "bemployee", 701L, "person", 801L, "examperson", 5001L, "message", 3L);
        row("hdm_regexamdetails", "id", 82L, "bemployee", 701L, "person", 801L, "examperson", 5002L, "opinion", "好");
        assertTrue(RegDetailInfoHelper.getInstance().urgeRegExam("81", 901L) > 0);
        assertEquals("true", validator.validateUrgeExam(81L, 701L).get("validateResult"));
        // The same unanswered detail is refused when checked against employee 702, so the
        // employee's status decides.
        assertEquals("false", validator.validateUrgeExam(81L, 702L).get("validateResult"));
        // Retraction is refused because detail 82 already carries an opinion.
        assertEquals("false", validator.validateRetractExam(82L).get("validateResult"));
        assertEquals("true", validator.validateExamRegStatus(701L, new SimpleFormView(null, new FormShowParameter())).get("validateResult"));
    }
}
