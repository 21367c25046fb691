/*
 * Tests the part-time entry import against base data put in the in-memory store. setUp stores
 * employee files, departments, positions, a standard position, a job and a change action. Each
 * test wraps rows made by partTimeRow and runs one or more of these steps: the before-build
 * validation, the build, and the after-build validation. The build fills the row JSON and also
 * writes lookup failures into the same validate context the validators use. Tests read that
 * context as a map from step or cell key to message.
 */
package kd.hr.hdm.business.domain.parttime.batchimport;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.common.batch.ImportTestData.batch;
import static kd.hr.hdm.business.common.batch.ImportTestData.day;
import static kd.hr.hdm.business.common.batch.ImportTestData.errorFree;
import static kd.hr.hdm.business.common.batch.ImportTestData.id;
import static kd.hr.hdm.business.common.batch.ImportTestData.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;

/**
 * Part-time entry import: rows are validated before the build, built (numbers to ids, card fields,
 * jobs of positions) and validated after, against base data put in the store.
 */
class PartTimeEntryImportTest {

    /**
     * HR org of every stored file and the default mainbillorg of every row. A row naming another
     * org fails the management-scope check.
     */
    private static final long HR_ORG = 60L;

    @BeforeEach
    void setUp() {
        // The store is shared and static, so it is emptied first; otherwise rows from one test
        // would match lookups in the next.
        HRBaseServiceHelper.clearStore();
        // Arguments are file id, number, name, person, current position and employment stage. E001
        // and E002 share stage 1010.
        file(13L, "E001", "张三", 11L, 199L, 1010L);
        // E002 already sits on position 200 (P01), which partTimePositionMayNotBeTheCurrentOne
        // relies on.
        file(23L, "E002", "李四", 21L, 200L, 1010L);
        // E003's stage 1020 is what makes its row fail the labour-relation check.
        file(33L, "E003", "王五", 31L, 199L, 1020L);
        row("haos_adminorg", "id", 100L, "boid", 100L, "number", "D01", "name", "研发部", "enable", "1",
                "belongcompany", 900L, "isvirtualorg", false, "establishmentdate", day(2000, 1, 1));
        // D02 matches D01 except that it has no establishmentdate. The build then finds no company
        // for it even though belongcompany is set.
        row("haos_adminorg", "id", 101L, "boid", 101L, "number", "D02", "name", "新部", "enable", "1",
                "belongcompany", 900L, "isvirtualorg", false);
        row("haos_position", "id", 200L, "boid", 200L, "number", "P01", "name", "工程师", "enable", "1",
                "adminorg", 100L, "job", 300L, "firstbsed", day(2001, 1, 1));
        // P02 belongs to adminorg 555, not D01 (100), so a row with D01 and P02 fails the
        // position-belongs-to-org check.
        row("haos_position", "id", 201L, "boid", 201L, "number", "P02", "name", "会计", "enable", "1",
                "adminorg", 555L, "job", 300L, "firstbsed", day(2001, 1, 1));
        // P01, S01 and J01 all lead to job 300, so every posting mode should end with bjob 300.
        row("haos_stdposition", "id", 250L, "boid", 250L, "number", "S01", "name", "标岗", "enable", "1", "job", 300L);
        row("haos_job", "id", 300L, "boid", 300L, "number", "J01", "name", "开发", "enable", "1");
        // PT01, carried by every row as affaction, resolves to id 1100.
        row("hpfs_chgaction", "id", 1100L, "number", "PT01", "isnewchgaction", false);
    }

    @Test
    void buildResolvesNumbersAndTheJobOfEachPostingMode() {
        // One row per posting mode, each filling the cell its mode requires: aposition,
        // astdposition or bjob.
        EntryImportWrapper position = new EntryImportWrapper(partTimeRow("E001", "岗位", "aposition", "P01"));
        EntryImportWrapper stdPosition = new EntryImportWrapper(partTimeRow("E001", "标准岗位", "astdposition", "S01"));
        EntryImportWrapper job = new EntryImportWrapper(partTimeRow("E001", "职位", "bjob", "J01"));

        new PartTimeEntryImportDataBuilder().build(batch(position, stdPosition, job));

        for (EntryImportWrapper row : batch(position, stdPosition, job)) {
            JSONObject built = row.getJsonObject();
            // An empty map means the build reported no lookup failure for the row.
            assertEquals(Map.of(), row.getValidateContext().getValidateResult());
            assertEquals(100L, id(built, "aadminorg"));
            assertEquals(900L, id(built, "acompany"));
            // partperson resolves to the file id (13 for E001), not the person id 11 stored on the
            // file.
            assertEquals(13L, id(built, "partperson"));
            // file sets depemp to id - 1, so E001's file 13 gives 12.
            assertEquals(12L, id(built, "primarydepemp"));
            assertEquals(1100L, id(built, "affaction"));
            // For the position and standard-position rows bjob is not in the input. The build
            // takes it from the job of P01 or S01.
            assertEquals(300L, id(built, "bjob"));
            assertNotNull(built.getString("ebillno"));
        }
        assertEquals(200L, id(position.getJsonObject(), "aposition"));
        assertEquals(250L, id(stdPosition.getJsonObject(), "astdposition"));
    }

    @Test
    void validationBeforeAndAfterTheBuild() {
        PartTimeEntryImportValidateService service = PartTimeEntryImportValidateService.getInstance();
        EntryImportWrapper good = new EntryImportWrapper(partTimeRow("E001", "岗位", "aposition", "P01"));
        EntryImportWrapper noNumber = new EntryImportWrapper(partTimeRow("", "岗位", "aposition", "P01"));
        CopyOnWriteArrayList<EntryImportWrapper> rows = batch(good, noNumber);

        service.beforeDataInitValidate().test(rows);
        // The build and the after-build validation run only on what errorFree returns from the
        // checked batch.
        CopyOnWriteArrayList<EntryImportWrapper> clean = errorFree(rows);
        new PartTimeEntryImportDataBuilder().build(clean);
        service.afterDataInitValidate().test(clean);

        assertEquals(Map.of("ermanfilenumber", "请填写“工号”。"), noNumber.getValidateContext().getValidateResult());
        // The good row passes the before-build check and the build; the after-build check then
        // puts a licence message on it. Only part of that message is compared.
        assertTrue(good.getValidateContext().getValidateResult().get("validateLicence").contains("许可校验异常，无法发起兼职"));
    }

    @Test
    void requiredCellOfThePostingModeAndDuplicateRows() {
        JSONObject noPosition = partTimeRow("E002", "岗位", "aposition", "P01");
        // The cell the posting mode requires is removed, not left empty.
        noPosition.remove("aposition");
        EntryImportWrapper first = new EntryImportWrapper(partTimeRow("E001", "岗位", "aposition", "P01"));
        EntryImportWrapper second = new EntryImportWrapper(partTimeRow("E001", "岗位", "aposition", "P01"));
        EntryImportWrapper otherPosition = new EntryImportWrapper(partTimeRow("E001", "岗位", "aposition", "P02"));
        EntryImportWrapper missing = new EntryImportWrapper(noPosition);

        PartTimeEntryImportValidateService.getInstance().beforeDataInitValidate()
                .test(batch(first, second, otherPosition, missing));

        String repeat = "该员工（工号：E001）在当前模板中存在重复的兼职任职数据，请检查。";
        // Both identical rows (E001, P01) get the message. otherPosition, with the same employee
        // but P02, is not flagged, so duplicates depend on the position as well as the employee
        // number.
        assertEquals(Map.of("repeat", repeat), first.getValidateContext().getValidateResult());
        assertEquals(Map.of("repeat", repeat), second.getValidateContext().getValidateResult());
        // P02 lies outside D01, but that check belongs to the build and does not run here.
        assertEquals(Map.of(), otherPosition.getValidateContext().getValidateResult());
        assertEquals(Map.of("aposition", "兼职任岗模式为“岗位”时，必须填写“兼职岗位”。"), missing.getValidateContext().getValidateResult());
    }

    @Test
    void unknownNumbersAndPeopleAreReported() {
        EntryImportWrapper unknownOrg = new EntryImportWrapper(partTimeRow("E001", "岗位", "aposition", "P01"));
        // D99 is not stored, so both the department lookup and the company lookup fail on this
        // row.
        unknownOrg.getJsonObject().put("aadminorg", number("D99"));
        EntryImportWrapper unknownJob = new EntryImportWrapper(partTimeRow("E001", "职位", "bjob", "J99"));
        EntryImportWrapper wrongName = new EntryImportWrapper(partTimeRow("E002", "岗位", "aposition", "P01"));
        // This name does not match E002's stored file.
        wrongName.getJsonObject().put("ename", "赵六");
        EntryImportWrapper notWorking = new EntryImportWrapper(partTimeRow("E003", "岗位", "aposition", "P01"));

        new PartTimeEntryImportDataBuilder().build(batch(unknownOrg, unknownJob, wrongName, notWorking));

        // Each failure is kept under the key of the step that found it, not under the cell.
        assertEquals("兼职部门编码无匹配的基础资料。", unknownOrg.getValidateContext().getValidateResult().get("orgNumber2Id"));
        assertEquals("部门编码“D99”没有匹配到对应的公司，请检查。",
                unknownOrg.getValidateContext().getValidateResult().get("getBelongCompany"));
        assertEquals(Map.of("jobNumber2Id", "兼职职位编码无匹配的基础资料。"), unknownJob.getValidateContext().getValidateResult());
        // the row keeps the job number it was imported with
        assertEquals("J99", unknownJob.getJsonObject().getJSONObject("bjob").getString("number"));
        assertEquals("该员工工号与姓名匹配失败，请核实。", wrongName.getValidateContext().getValidateResult().get("importname"));
        assertEquals("当前员工的用工关系阶段不是“用工进行中”，请修改。",
                notWorking.getValidateContext().getValidateResult().get("getPeopleRecordByNumber"));
    }

    @Test
    void departmentChecksOfTheBuild() {
        EntryImportWrapper foreignPosition = new EntryImportWrapper(partTimeRow("E001", "岗位", "aposition", "P02"));
        EntryImportWrapper otherHrOrg = new EntryImportWrapper(partTimeRow("E002", "职位", "bjob", "J01"));
        // 61 differs from HR_ORG, the org of E002's file.
        otherHrOrg.getJsonObject().put("mainbillorg", 61L);
        EntryImportWrapper undatedOrg = new EntryImportWrapper(partTimeRow("E001", "职位", "bjob", "J01"));
        undatedOrg.getJsonObject().put("aadminorg", number("D02"));

        new PartTimeEntryImportDataBuilder().build(batch(foreignPosition, otherHrOrg, undatedOrg));

        assertEquals("兼职部门“D01，研发部”下不存在岗位“P02，会计”，请修改。",
                foreignPosition.getValidateContext().getValidateResult().get("validatePositionBelongsToOrg"));
        assertEquals("兼职人员不在人事管理组织的管理权限范围内；", otherHrOrg.getValidateContext().getValidateResult().get("orgValiate"));
        assertEquals("部门编码“D02”没有匹配到对应的公司，请检查。",
                undatedOrg.getValidateContext().getValidateResult().get("getBelongCompany"));
    }

    @Test
    void partTimePositionMayNotBeTheCurrentOne() {
        EntryImportWrapper current = new EntryImportWrapper(partTimeRow("E002", "岗位", "aposition", "P01"));
        CopyOnWriteArrayList<EntryImportWrapper> rows = batch(current);

        new PartTimeEntryImportDataBuilder().build(rows);
        PartTimeEntryImportValidateService.getInstance().afterDataInitValidate().test(rows);

        // E002's file already holds position 200, which is P01, so asking for P01 again fails
        // after the build.
        assertEquals("该员工在岗位“P01”上已存在任职，请修改。",
                current.getValidateContext().getValidateResult().get("validateApositiontype"));
    }

    // ---- rows ----

    private static void file(long id, String number, String name, long person, long position, long stage) {
        // The employment record carries the labour-relation stage read by the people check.
        DynamicObject employment = new DynamicObject();
        employment.set("labrelstatusprd", stage);
        // Ids on the file derive from its own id: employee id - 3, depemp id - 1, cmpemp id + 1,
        // managingscope id + 2. For E001 (13) that gives 10, 12, 14 and 15.
        row("hspm_ermanfile", "id", id, "number", number, "name", name, "person", person, "employee", id - 3,
                "depemp", id - 1, "cmpemp", id + 1, "managingscope", id + 2, "org", HR_ORG, "company", 900L,
                "adminorg", 100L, "position", position, "job", 301L, "apositiontype", "1",
                "startdate", day(2010, 1, 1), "empentrel", employment);
    }

    /**
     * Makes one imported row: employee number, change action PT01, reason R1, department D01, the
     * posting mode text, and the given field set to a number object.
     */
    private static JSONObject partTimeRow(String fileNumber, String postingMode, String field, String number) {
        JSONObject row = new JSONObject();
        row.put("ermanfilenumber", fileNumber);
        row.put("affaction", number("PT01"));
        row.put("parttimereason", number("R1"));
        row.put("aadminorg", number("D01"));
        row.put("apositiontype", postingMode);
        row.put(field, number(number));
        // The effect date goes in as text, as an imported cell would.
        row.put("effectdate", "2024-03-01");
        row.put("mainbillorg", HR_ORG);
        return row;
    }
}
