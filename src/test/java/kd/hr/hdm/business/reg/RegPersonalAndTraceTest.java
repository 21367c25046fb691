/*
 * Covers the queries and view filling behind an employee's personal regularisation page, and the
 * trace panel built from hdm_regtrace rows. The first test seeds three apply records, an employee,
 * a person and a form view with named controls, then checks status filtering and ordering, the
 * status-to-image choice and which labels get filled. The second seeds a user, a person and trace
 * rows that hold plain ids, builds the panel for employee 701 and reads each row's text through
 * text(), which walks fixed child positions of the panel layout.
 */
package kd.hr.hdm.business.reg;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.reg.RegTestData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.SimpleFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.common.parttime.enums.PosTypeEnum;

/**
 * Jobs RG12 (the employee's personal regularisation page) and RG13 (the trace timeline panel).
 */
class RegPersonalAndTraceTest {

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
    }

    @Test
    void personalPageData() {
        // Two records are approved ("C") at different times; the third ("B") is not.
        row("hdm_regapplysource", "id", 1L, "bemployee", 701L, "billstatus", "C", "createtime", day(-20), "regstatus", "1010");
        row("hdm_regapplysource", "id", 2L, "bemployee", 701L, "billstatus", "C", "createtime", day(-2), "regstatus", "1040");
        row("hdm_regapplysource", "id", 3L, "bemployee", 701L, "billstatus", "B", "createtime", day(-1));
        RegPeronalBillHelper helper = RegPeronalBillHelper.getInstance();
        // The approved records come back newest first, so 1040 (two days ago) comes before 1010
        // (twenty days ago).
        DynamicObject[] approved = helper.queryRegApplyInfo(701L, "=", "C");
        assertEquals(2, approved.length);
        assertEquals("1040", approved[0].getString("regstatus"));
        // A null status drops the status filter, so all three records are returned.
        assertEquals(3, helper.queryRegApplyInfo(701L, "=", null).length);

        row("hrpi_employee", "id", 701L, "person", 801L, "labrelstatuscls", 1020L);
        assertEquals(1020L, helper.queryLabRelStatusCls(701L));
        row("hrpi_person", "id", 801L, "user", 5001L);
        assertEquals(5001L, helper.queryUserIdMap(List.of(801L)).get(801L));

        // Only status 1040 has a result image; 1010 yields null.
        assertEquals("/icons/pc/label/hr_zztg_130_120.png", RegDetailInfoHelper.getInstance().getTrialPeriodResultImageWeb("1040"));
        assertNull(RegDetailInfoHelper.getInstance().getTrialPeriodResultImageWeb("1010"));

        // Controls must be registered under these keys before loadCommonPersonInfo can set their
        // text.
        SimpleFormView view = new SimpleFormView(null, null);
        view.addControl(new Image("headsculpture"));
        for (String key : List.of("name", "label_gender", "number", "stdposition", "position", "job", "adminorg", "laborreltype", "laborrelstatus")) {
            view.addControl(new Label(key));
        }
        helper.loadCommonPersonInfo(Map.of("name", "张三", "gender", "男", "number", "E01", "job", "出纳", "adminorg", "财务部",
                "apositiontype", PosTypeEnum.JOB.getCode()), view);
        assertEquals("张三", ((Label) view.getControl("name")).getText());
        assertEquals("出纳", ((Label) view.getControl("job")).getText());
    }

    /**
     * Reads row number row: child 2 of the row is the background, child 1 of that is the info
     * panel, and child 0 holds the text; any other layout fails with a cast or index error.
     */
    private static String text(FlexPanelAp panel, int row) {
        FlexPanelAp item = (FlexPanelAp) panel.getItems().get(row);
        FlexPanelAp background = (FlexPanelAp) item.getItems().get(2);
        FlexPanelAp info = (FlexPanelAp) background.getItems().get(1);
        return ((ControlAp) info.getItems().get(0)).getName().toString();
    }

    @Test
    void traceTimelineNewestFirst() {
        row("bos_user", "id", 5001L, "name", "李四", "number", "U01");
        row("hrpi_person", "id", 801L, "name", "张三", "number", "P801");
        // references held as ids, as the flow writes them
        row("hdm_regtrace", "bemployee", 701L, "person", 801L, "trace", 5001L, "type", "1030", "optime", day(-3));
        // The later 2010 trace sorts above the earlier 1030 trace.
        row("hdm_regtrace", "bemployee", 701L, "person", 801L, "trace", 5001L, "type", "2010", "optime", day(-1));
        // This trace belongs to employee 702 and must not appear in 701's panel.
        row("hdm_regtrace", "bemployee", 702L, "person", 801L, "trace", 5001L, "type", "1030", "optime", day(-1));
        FlexPanelAp panel = RegTraceHelper.getInstance().createRegMsgFlowPanelAp(701L);
        assertEquals(2, panel.getItems().size());
        // Type 2010 shows the person's name and number; type 1030 shows the operating user's name
        // and number.
        assertEquals("张三 P801已离职", text(panel, 0));
        assertEquals("李四 U01提交了转正申请", text(panel, 1));
        // An employee with no traces gets an empty panel.
        assertTrue(RegTraceHelper.getInstance().createRegMsgFlowPanelAp(703L).getItems().isEmpty());
    }
}
