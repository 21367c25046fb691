/*
 * Tests two helpers of the part-time import service. One narrows a caller's filters to the primary
 * employment files of given employee numbers. The other checks that the chosen posting mode has
 * its matching standard position, position or job object.
 */
package kd.hr.hdm.business.common.impl;

import static kd.hr.hdm.business.StoreRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.common.ImportValidateService;

/**
 * Helpers of the part-time person information import.
 */
class ImportValidateServiceImplTest {

    private final ImportValidateService service = new ImportValidateServiceImpl();

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
    }

    @Test
    void filterKeepsThePrimaryFilesOfTheEmployeeNumbers() {
        // Only this row should pass: the second E001 row is not primary, E002 is not requested,
        // and E003 is in org 61.
        long primary = row("hspm_ermanfile", "number", "E001", "empposrel.isprimary", "1", "org", 60L).getLong("id");
        row("hspm_ermanfile", "number", "E001", "empposrel.isprimary", "0", "org", 60L);
        row("hspm_ermanfile", "number", "E002", "empposrel.isprimary", "1", "org", 60L);
        row("hspm_ermanfile", "number", "E003", "empposrel.isprimary", "1", "org", 61L);
        QFilter[] callerFilters = new QFilter("org", "=", 60L).toArray();

        QFilter[] filters = service.filterPrimaryErManFilesByEmpNumber(callerFilters, List.of("E001", "E003"));

        // The caller's array still holds its single filter, so the service returns a new
        // two-filter array instead of changing it in place.
        assertEquals(1, callerFilters.length);
        assertEquals(2, filters.length);
        DynamicObject[] files = new HRBaseServiceHelper("hspm_ermanfile").query("id", filters);
        assertEquals(List.of(primary), Arrays.stream(files).map(file -> file.getLong("id")).toList());
    }

    @Test
    void postingModeNeedsItsObject() {
        DynamicObject object = new DynamicObject();

        // After the mode code come the standard position, the position and the job, and each mode
        // checks only its own argument.
        assertEquals("兼职任岗模式为“标准岗位”时，必须填写“标准岗位”。", service.validatePositionType("0", null, object, object));
        assertEquals("兼职任岗模式为“岗位”时，必须填写“岗位”。", service.validatePositionType("1", object, null, object));
        assertEquals("兼职任岗模式为“职位”，必须填写“兼职职位”。", service.validatePositionType("2", object, object, null));
        // Mode 1 passes with only the position set, and an unknown mode such as 9 passes with
        // nothing set.
        assertEquals("", service.validatePositionType("1", null, object, null));
        assertEquals("", service.validatePositionType("9", null, null, null));
    }
}
