/*
 * Tests terminateValidate, the pre-check before ending the flow of a batch part-time bill. A bill
 * read back from the store is either refused with an error on the view or answered by opening the
 * confirm form. Errors and shown forms collect on the single view made in setUp, so a test calling
 * the check several times reads them by position.
 */
package kd.hr.hdm.business.domain.parttime.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.SimpleDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.SimpleFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** PT5: the terminate-flow pre-check of a batch part-time bill. */
class BatchParttimeServiceHelperTest {

    private final HRBaseServiceHelper batches = new HRBaseServiceHelper("hdm_batchparttime");

    private SimpleFormView view;

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
        view = new SimpleFormView(new SimpleDataModel(batches.generateEmptyDynamicObject()), new FormShowParameter());
    }

    /**
     * Saves a batch bill with one entry per given entry status, then reads it back by primary key,
     * so the check sees the stored bill.
     */
    private DynamicObject storedBatch(String billstatus, String... entryStatuses) {
        DynamicObject bill = batches.generateEmptyDynamicObject();
        bill.set("billstatus", billstatus);
        for (String status : entryStatuses) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("parttimestatus", status);
        }
        batches.saveOne(bill);
        return batches.queryOne("", bill.getPkValue());
    }

    @Test
    void approvedBillWithAnEntryInProcessOpensTheConfirmForm() {
        // Approved, with one entry still at 0, so the confirm form opens and gets the bill id as a
        // custom parameter.
        DynamicObject bill = storedBatch("C", "1", "0");
        BatchParttimeServiceHelper.terminateValidate(new AbstractFormPlugin() { }, bill, view);
        assertEquals(1, view.getShownForms().size());
        FormShowParameter form = view.getShownForms().get(0);
        assertEquals("hdm_batchparttermconfirm", form.getFormId());
        assertEquals(bill.getLong("id"), form.getCustomParams().get("id"));
        assertTrue(view.getErrorNotifications().isEmpty());
    }

    @Test
    void approvedBillWhoseEntriesAreAllDoneIsRefused() {
        // No entry is at 0, so the approved bill is refused and no form opens.
        BatchParttimeServiceHelper.terminateValidate(new AbstractFormPlugin() { }, storedBatch("C", "1", "-1"), view);
        assertTrue(view.getShownForms().isEmpty());
        assertTrue(view.getErrorNotifications().get(0).contains("不可终止流程"));
    }

    @Test
    void draftAndClosedBillsAreRefusedAndInFlightOnesConfirmed() {
        BatchParttimeServiceHelper.terminateValidate(new AbstractFormPlugin() { }, storedBatch("A"), view);
        // The errors from A and F accumulate on the same view, so the second sits at index 1; D is
        // the only call that opens a form.
        assertTrue(view.getErrorNotifications().get(0).contains("暂存"));
        BatchParttimeServiceHelper.terminateValidate(new AbstractFormPlugin() { }, storedBatch("F"), view);
        assertTrue(view.getErrorNotifications().get(1).contains("已废弃"));
        BatchParttimeServiceHelper.terminateValidate(new AbstractFormPlugin() { }, storedBatch("D"), view);
        assertEquals(1, view.getShownForms().size());
    }
}
