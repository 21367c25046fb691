/*
 * Drives the transfer batch-entry import through its two stages against base data saved in a
 * cleared store: validation before the build, the build itself, and validation after it. Each row
 * is a JSON object wrapped in an EntryImportWrapper whose validate context collects errors keyed
 * by check name. Only rows left error-free by errorFree go on to the build and the after-build
 * checks. The build turns numbers into ids, copies card fields from the person's file, fills
 * defaults, and records per-row errors instead of throwing. The post pattern and the
 * evaluation-job flag decide which extra checks apply.
 */
package kd.hr.hdm.business.domain.transfer.batchimport;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.common.batch.ImportTestData.batch;
import static kd.hr.hdm.business.common.batch.ImportTestData.day;
import static kd.hr.hdm.business.common.batch.ImportTestData.errorFree;
import static kd.hr.hdm.business.common.batch.ImportTestData.id;
import static kd.hr.hdm.business.common.batch.ImportTestData.number;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.common.batch.EntryImportWrapper;

/**
 * Transfer batch-entry import: rows are validated before the build, built (numbers to ids, card
 * fields, defaults) and validated after, against base data put in the store.
 */
class TransferEntryImportTest {

    /**
     * ORG is the id and boid of department D01, and COMPANY is both its company and the company on
     * every employee file.
     */
    private static final long ORG = 100L;
    private static final long COMPANY = 900L;

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
        // The ids come from person(): for example, E001 gets person 11, employee 10, depemp 12,
        // cmpemp 14 and managing scope 15.
        person("E001", "张三", 11L, 10L, 12L);
        person("E002", "李四", 21L, 20L, 22L);
        person("E003", "王五", 31L, 30L, 32L);
        row("haos_adminorg", "id", ORG, "boid", ORG, "number", "D01", "name", "研发部", "enable", "1",
                "belongcompany", COMPANY, "isvirtualorg", false, "establishmentdate", day(2000, 1, 1));
        // D02 is a virtual org under the same company, used to trigger the virtual-org refusal.
        row("haos_adminorg", "id", 101L, "boid", 101L, "number", "D02", "name", "虚拟部", "enable", "1",
                "belongcompany", COMPANY, "isvirtualorg", true, "establishmentdate", day(2000, 1, 1));
        row("haos_position", "id", 200L, "boid", 200L, "number", "P01", "name", "工程师", "enable", "1",
                "adminorg", ORG, "job", 300L, "firstbsed", day(2001, 1, 1));
        // P02 belongs to org 555, not to D01, so choosing it with D01 breaks the position-in-org
        // rule.
        row("haos_position", "id", 201L, "boid", 201L, "number", "P02", "name", "会计", "enable", "1",
                "adminorg", 555L, "job", 300L, "firstbsed", day(2001, 1, 1));
        row("haos_stdposition", "id", 250L, "boid", 250L, "number", "S01", "enable", "1", "job", 300L, "adminorg", ORG);
        // S01 applies to D01 and S02 to org 555, giving one in-range and one out-of-range standard
        // position.
        row("haos_stdposition", "id", 251L, "boid", 251L, "number", "S02", "enable", "1", "job", 300L, "adminorg", 555L);
        // J01's create org 70 and class name become ajoborg and ajobclasstext when the position's
        // job is the evaluation job.
        row("haos_job", "id", 300L, "boid", 300L, "number", "J01", "name", "开发", "enable", "1", "createorg", 70L,
                "jobclassname", "技术类", "firstbsed", day(2001, 1, 1));
        row("haos_job", "id", 302L, "boid", 302L, "number", "J02", "name", "测试", "enable", "1", "createorg", 72L);
        // Scheme create orgs 71 and 77 become ajoborg when a job level or grade scheme is given.
        row("haos_joblevelscm", "id", 400L, "number", "LS1", "createorg", 71L);
        row("haos_joblevel", "id", 410L, "name", "P5", "joblevelscm", 400L);
        row("haos_jobgradescm", "id", 500L, "number", "GS1", "createorg", 77L);
        row("hpfs_chgaction", "id", 1050L, "number", "1050", "isnewchgaction", false);
        row("hpfs_chgaction", "id", 1060L, "number", "1060", "isnewchgaction", false);
    }

    @Test
    void buildResolvesNumbersFillsTheCardAndDefaults() {
        // The true flag marks the evaluation job as controlled by the position.
        EntryImportWrapper row = wrap(true, positionRow("E001"));

        new TransferEntryImportDataBuilder().build(batch(row));

        JSONObject built = row.getJsonObject();
        assertEquals(Map.of(), row.getValidateContext().getValidateResult());
        assertEquals(ORG, id(built, "aorg"));
        assertEquals(200L, id(built, "aposition"));
        assertEquals(300L, id(built, "ajob"));
        // evaluation controlled by the assignment: the position's job, its create org and class
        assertEquals(300L, id(built, "aevaluationjob"));
        // 70 is the create org of job 300, the job of position P01.
        assertEquals(70L, id(built, "ajoborg"));
        assertEquals("技术类", built.getString("ajobclasstext"));
        // The company comes from the belongcompany of org D01.
        assertEquals(COMPANY, id(built, "acompany"));
        assertEquals(11L, id(built, "person"));
        // The before-transfer depemp comes from E001's employee file (12).
        assertEquals(12L, id(built, "bdepemp"));
        assertEquals(1050L, id(built, "affaction"));
        // The plandate text 2024-03-01 becomes the realitydate.
        assertEquals(day(2024, 3, 1).getTime(), built.getDate("realitydate").getTime());
        assertNotNull(built.getString("ebillno"));
        // The transfer type is filled with this fixed id when the row gives none.
        assertEquals(1563784896172811264L, id(built, "transfertype"));
    }

    @Test
    void validationBeforeAndAfterTheBuildGivesEachRowItsOwnResult() {
        // A position-org relation for depemp 32, the depemp of E003.
        row("hrpi_empposorgrel", "depemp", 32L, "startdate", day(2020, 1, 1));
        TransferEntryImportValidateService service = TransferEntryImportValidateService.getInstance();
        EntryImportWrapper good = wrap(false, positionRow("E001"));
        JSONObject noNumber = positionRow("E002");
        // A blank number counts as missing.
        noNumber.put("personnumber", " ");
        EntryImportWrapper bad = wrap(false, noNumber);
        JSONObject lenientDate = positionRow("E003");
        // 2024-02-30 is not refused before the build, so this row reaches the after-build checks
        // like the good row.
        lenientDate.put("plandate", "2024-02-30");
        EntryImportWrapper lenient = wrap(false, lenientDate);
        CopyOnWriteArrayList<EntryImportWrapper> rows = batch(good, bad, lenient);

        service.beforeDataInitValidate().test(rows);
        // errorFree drops the blank-number row, leaving the good and lenient rows.
        CopyOnWriteArrayList<EntryImportWrapper> clean = errorFree(rows);
        new TransferEntryImportDataBuilder().build(clean);
        service.afterDataInitValidate().test(clean);

        assertEquals(Map.of("personnumber", "请填写“工号”。"), bad.getValidateContext().getValidateResult());
        assertEquals(2, clean.size());
        // Every row that reaches the licence check fails it here, under the key validateLicence.
        assertTrue(good.getValidateContext().getValidateResult().get("validateLicence").contains("许可校验异常，无法发起调动"));
        assertTrue(lenient.getValidateContext().getValidateResult().get("validateLicence").contains("许可校验异常，无法发起调动"));
    }

    @Test
    void requiredCellsAndDuplicateWorkNumbers() {
        JSONObject jobRow = positionRow("E002");
        // In the job pattern, ajob is required instead of a position. The row also has no date, so
        // both missing cells are reported.
        jobRow.put("postpattern", "职位");
        jobRow.remove("aposition");
        jobRow.remove("plandate");
        EntryImportWrapper first = wrap(false, positionRow("E001"));
        EntryImportWrapper second = wrap(false, positionRow("E001"));
        EntryImportWrapper job = wrap(false, jobRow);

        TransferEntryImportValidateService.getInstance().beforeDataInitValidate().test(batch(first, second, job));

        // Each row sharing the work number E001 gets the same repeat message.
        assertEquals("工号为“E001”的员工存在多条调动数据。", first.getValidateContext().getValidateResult().get("repeat"));
        assertEquals("工号为“E001”的员工存在多条调动数据。", second.getValidateContext().getValidateResult().get("repeat"));
        assertEquals(Map.of("ajob", "请填写“职位”。", "plandate", "请填写“调动日期”。"), job.getValidateContext().getValidateResult());
    }

    @Test
    void unknownNumbersAreReportedPerColumn() {
        JSONObject unknown = positionRow("E001");
        // The unknown org D99 also leaves no company, so one bad number produces two errors. An
        // unknown action adds a third.
        unknown.put("aorg", number("D99"));
        unknown.put("affaction", number("9999"));
        EntryImportWrapper row = wrap(false, unknown);
        // E404 has no employee file, so the person lookup fails for this row alone.
        EntryImportWrapper stranger = wrap(false, positionRow("E404"));

        // The build records errors per row under keys named after its steps, rather than stopping
        // the batch.
        new TransferEntryImportDataBuilder().build(batch(row, stranger));

        Map<String, String> errors = row.getValidateContext().getValidateResult();
        assertEquals("调入部门编码没有匹配的基础资料。", errors.get("orgNumber2Id"));
        assertEquals("部门没有匹配对应的公司。", errors.get("getBelongCompany"));
        assertEquals("变动操作无匹配的基础资料。", errors.get("setAffaction"));
        assertEquals("无匹配的人员，该人员可能已离职或输入的工号有误。",
                stranger.getValidateContext().getValidateResult().get("getPeopleRecordByNumber"));
    }

    @Test
    void postPatternDecidesWhichObjectMustBelongToTheOrg() {
        JSONObject otherOrgPosition = positionRow("E001");
        otherOrgPosition.put("aposition", number("P02"));
        EntryImportWrapper position = wrap(false, otherOrgPosition);
        EntryImportWrapper inRange = wrap(false, stdPositionRow("E002", "S01"));
        EntryImportWrapper outOfRange = wrap(false, stdPositionRow("E003", "S02"));

        new TransferEntryImportDataBuilder().build(batch(position, inRange, outOfRange));

        assertEquals("调入部门下不存在所填写的调入岗位。",
                position.getValidateContext().getValidateResult().get("validatePositionBelongsToOrg"));
        // A standard position in range resolves astposition and its job, and leaves aposition
        // empty.
        assertEquals(Map.of(), inRange.getValidateContext().getValidateResult());
        assertEquals(250L, id(inRange.getJsonObject(), "astposition"));
        assertEquals(300L, id(inRange.getJsonObject(), "ajob"));
        assertNull(inRange.getJsonObject().get("aposition"));
        assertEquals("导入失败，该调动标准岗位的适用组织范围没有包含调动部门。",
                outOfRange.getValidateContext().getValidateResult().get("validateStdPosition"));
    }

    @Test
    void controlledEvaluationJobMustBeTheJobOfThePosition() {
        JSONObject other = positionRow("E001");
        other.put("aevaluationjob", number("J02"));
        JSONObject free = positionRow("E002");
        free.put("aevaluationjob", number("J02"));
        EntryImportWrapper controlled = wrap(true, other);
        EntryImportWrapper notControlled = wrap(false, free);

        // Each row is built in its own batch, so the controlled flag of one cannot affect the
        // other.
        new TransferEntryImportDataBuilder().build(batch(controlled));
        new TransferEntryImportDataBuilder().build(batch(notControlled));

        // With control on, a J02 evaluation job differs from J01, the job of position P01, and is
        // refused.
        assertEquals("调入“岗位”关联的职位为“J01”，与填写的调动后评定职位不一致。",
                controlled.getValidateContext().getValidateResult().get("evaluationJobNumber2Id"));
        assertEquals(Map.of(), notControlled.getValidateContext().getValidateResult());
        // Without control, J02 is kept, and ajoborg follows J02's create org (72).
        assertEquals(302L, id(notControlled.getJsonObject(), "aevaluationjob"));
        assertEquals(72L, id(notControlled.getJsonObject(), "ajoborg"));
    }

    @Test
    void levelsAndGradesResolveUnderTheSchemesOfTheirRow() {
        JSONObject levelled = positionRow("E001");
        levelled.put("ajoblevelscm", number("LS1"));
        levelled.put("ajoblevel", name("P5"));
        JSONObject noScheme = positionRow("E002");
        // A job level given without its scheme is refused, while the level alone is valid when
        // paired with LS1.
        noScheme.put("ajoblevel", name("P5"));
        JSONObject graded = positionRow("E003");
        graded.put("ajobgradescm", number("GS1"));
        EntryImportWrapper level = wrap(false, levelled);
        EntryImportWrapper levelOnly = wrap(false, noScheme);
        EntryImportWrapper grade = wrap(false, graded);

        new TransferEntryImportDataBuilder().build(batch(level, levelOnly, grade));

        assertEquals(Map.of(), level.getValidateContext().getValidateResult());
        assertEquals(400L, id(level.getJsonObject(), "ajoblevelscm"));
        assertEquals(410L, id(level.getJsonObject(), "ajoblevel"));
        // ajoborg comes from the level scheme's create org (71), not from the job.
        assertEquals(71L, id(level.getJsonObject(), "ajoborg"));
        assertEquals("“职级”和“职级方案”需同时填写。",
                levelOnly.getValidateContext().getValidateResult().get("joblevelnumber2Id"));
        // the org of a grade scheme is the create org of that grade scheme
        assertEquals(500L, id(grade.getJsonObject(), "ajobgradescm"));
        assertEquals(77L, id(grade.getJsonObject(), "ajoborg"));
    }

    @Test
    void businessChecksAfterTheBuild() {
        // An in-flight transfer bill (status "1") on depemp 22, E002's depemp, makes E002's new
        // row a repeat.
        row("hdm_transferbasebill", "billno", "TB-1", "bdepemp", 22L, "transferstatus", "1", "transfertype", 1L);
        JSONObject crossCompany = positionRow("E001");
        // Action 1060 makes the row a cross-company transfer. Its target company equals the file's
        // company, so it is refused.
        crossCompany.put("affaction", number("1060"));
        JSONObject virtualOrg = positionRow("E003");
        virtualOrg.put("aorg", number("D02"));
        virtualOrg.remove("aposition");
        // The job pattern is used so that the virtual org D02 needs no position of its own.
        virtualOrg.put("postpattern", "职位");
        virtualOrg.put("ajob", number("J01"));
        EntryImportWrapper cross = wrap(false, crossCompany);
        EntryImportWrapper inFlight = wrap(false, positionRow("E002"));
        EntryImportWrapper virtual = wrap(false, virtualOrg);
        CopyOnWriteArrayList<EntryImportWrapper> rows = batch(cross, inFlight, virtual);

        new TransferEntryImportDataBuilder().build(rows);
        // The cross check publishes its request to stderr, so printed captures it for the
        // assertion below.
        String asked = printed(() -> TransferEntryImportValidateService.getInstance().afterDataInitValidate().test(errorFree(rows)));

        // the cross check with other personnel changes asks with each row's own number
        assertTrue(asked.contains("billNo=" + cross.getJsonObject().getString("ebillno")), asked);
        assertEquals("跨公司调动时，调入公司与调出公司不能相同，请修改。", cross.getValidateContext().getValidateResult().get("acompany"));
        assertEquals("李四已处于调动流程中，调动单据编码为TB-1，无法发起调动，请重新选择调动人员。",
                inFlight.getValidateContext().getValidateResult().get("checkRepeatInDb"));
        assertEquals("调入部门“虚拟部”为虚拟组织，请修改。", virtual.getValidateContext().getValidateResult().get("checkOrgIsVirtualOrg"));
    }

    // ---- rows ----

    private static void person(String number, String name, long person, long employee, long depemp) {
        row("hrpi_person", "id", person, "number", number, "name", name);
        // The file's org 60, adminorg 99 and job 301 are the before-transfer values, distinct from
        // every target id used in the rows. The cmpemp and managing scope are depemp + 2 and
        // depemp + 3.
        row("hspm_ermanfile", "number", number, "name", name, "person", person, "employee", employee, "depemp", depemp,
                "cmpemp", depemp + 2, "managingscope", depemp + 3, "org", 60L, "company", COMPANY, "adminorg", 99L,
                "job", 301L, "apositiontype", "1");
    }

    /**
     * A row that passes every check in the position pattern. Base data is referenced by number
     * through number(), and the date is given as text.
     */
    private static JSONObject positionRow(String personNumber) {
        JSONObject row = new JSONObject();
        row.put("personnumber", personNumber);
        row.put("affaction", number("1050"));
        row.put("transferreason", number("R1"));
        row.put("aorg", number("D01"));
        row.put("amanagescope", number("M1"));
        row.put("postpattern", "岗位");
        row.put("aposition", number("P01"));
        row.put("abaselocation", number("L1"));
        row.put("plandate", "2024-03-01");
        return row;
    }

    private static JSONObject stdPositionRow(String personNumber, String stdPosition) {
        JSONObject row = positionRow(personNumber);
        // The pattern label 标准岗位 switches the row to the standard-position rules.
        row.put("postpattern", "标准岗位");
        row.put("astposition", number(stdPosition));
        return row;
    }

    /**
     * A job level is matched by name rather than by number.
     */
    private static JSONObject name(String name) {
        JSONObject object = new JSONObject();
        object.put("name", name);
        return object;
    }

    /**
     * The flag decides whether the evaluation job must equal the position's job.
     */
    private static EntryImportWrapper wrap(boolean evaluationJobIsCtr, JSONObject row) {
        EntryImportWrapper wrapper = new EntryImportWrapper(row);
        wrapper.setEvaluationJobIsCtr(evaluationJobIsCtr);
        return wrapper;
    }
}
