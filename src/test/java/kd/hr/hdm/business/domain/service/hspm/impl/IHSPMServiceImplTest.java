/*
 * Checks the employee-file card lookups of IHSPMService against two current primary files saved in
 * a cleared store. The setup links user 9001 to person 401, and person 401 to employee 501, the
 * employee of file E001. The tests show which files each lookup keeps: the number and user lookups
 * drop the file with status 1040, while the file-id and primary-file lookups still return it.
 */
package kd.hr.hdm.business.domain.service.hspm.impl;

import static kd.hr.hdm.business.StoreRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.domain.service.hspm.IHSPMService;

/** TC12: employee-file card lookups by file, employee number and user. */
class IHSPMServiceImplTest {

    private final IHSPMService service = IHSPMService.getInstance();

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
        // File 601 (E001) has status 1010 and file 602 (E002) has status 1040. Only user 9001 has
        // a person, and only that person's employee, 501, owns file E001.
        file(601L, "E001", 501L, 1010L);
        file(602L, "E002", 502L, 1040L);
        row("hrpi_person", "id", 401L, "user", 9001L);
        row("hrpi_employee", "id", 501L, "person", 401L);
    }

    /** A current primary file whose labour relation status is the one given. */
    private static void file(long id, String number, long employee, long labrelStatus) {
        HRBaseServiceHelper files = new HRBaseServiceHelper("hspm_ermanfile");
        DynamicObject file = files.generateEmptyDynamicObject();
        file.set("id", id);
        file.set("number", number);
        file.set("employee", employee);
        // The primary flag and the labour-relation status sit on nested objects, as the service
        // reads them through empposrel and empentrel.
        DynamicObject posRel = new DynamicObject();
        posRel.set("isprimary", "1");
        file.set("empposrel", posRel);
        DynamicObject entRel = new DynamicObject();
        entRel.set("labrelstatusprd", labrelStatus);
        file.set("empentrel", entRel);
        // Business status, current version and data status are all "1", so status is the only
        // field that tells the two files apart.
        file.set("businessstatus", "1");
        file.set("iscurrentversion", "1");
        file.set("datastatus", "1");
        files.saveOne(file);
    }

    @Test
    void cardsAreKeyedByNumberForActiveFilesOnly() {
        // E002 (status 1040) and the unknown E009 are both left out, and the remaining card is
        // keyed by its number.
        Map<Object, Map<String, Object>> cards = service.getCardFieldByNumbers(Arrays.asList("E001", "E002", "E009"));
        assertEquals(1, cards.size());
        assertEquals(501L, cards.get("E001").get("employee"));
        assertTrue(service.getCardFieldByNumbers(Collections.singletonList("E009")).isEmpty());

        // The file-id lookup still returns E002, which the number lookup dropped, and it gives an
        // empty map for an unknown id.
        assertEquals("E002", service.getCardFieldByErManFileId(602L).get("number"));
        assertTrue(service.getCardFieldByErManFileId(699L).isEmpty());
        // The primary-file listing returns both files, whatever their labour-relation status.
        assertEquals(2, service.listPrimaryErManFilesByEmpNumber(Arrays.asList("E001", "E002")).length);
    }

    @Test
    void cardsOfUsersGoThroughTheirEmployee() {
        // User 9002 has no person, so only user 9001 yields a card, reached through employee 501
        // and keyed by the file number E001.
        Map<Object, Map<String, Object>> cards = service.getCardFieldByBosUserIds(Arrays.asList(9001L, 9002L));
        assertEquals(1, cards.size());
        assertEquals(601L, cards.get("E001").get("id"));
    }
}
