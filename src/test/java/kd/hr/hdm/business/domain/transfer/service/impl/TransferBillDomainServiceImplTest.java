/*
 * Tests read-only lookups of ITransferBillDomainService against seeded rows. A saved bill is
 * fetched by id with a field list through HdmAppServiceFactory. The employee's base location and
 * country are read before and after a current hrpi_baselocation row exists, and the person id is
 * read from the employee file.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import static kd.hr.hdm.business.StoreRows.row;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.bill;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.employee;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.ref;
import static kd.hr.hdm.business.domain.transfer.TransferTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.application.transfer.service.HdmAppServiceFactory;
import kd.hr.hdm.business.domain.transfer.TransferTestData;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillDomainService;

/** TC12: transfer-bill domain lookups through both factories, and the person data facade. */
class TransferBillDomainServiceImplTest {

    private final ITransferBillDomainService service = ITransferBillDomainService.getInstance();

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearStore();
        // Seeding the employee also provides the employee file that getErmanfile reads at the end.
        employee(1010L);
    }

    @Test
    void billEmployeeLocationCountryAndFileAreReadFromTheirRecords() {
        long id = save(bill("DM-1", "1", false));
        assertEquals("DM-1", HdmAppServiceFactory.getService(ITransferBillDomainService.class)
                .findTransferBillById("id,billno", id).getString("billno"));
        // With no base-location row the lookup returns 0, not null or an exception.
        assertEquals(0L, service.getBaseLocationId(TransferTestData.EMPLOYEE));

        DynamicObject place = ref(52L, null);
        // The country sits inside the location reference, so getCountryId follows location to its
        // country and gets 86.
        place.set("country", ref(86L, null));
        // The three flags mark the row current and active, and the id it gets on save is the one
        // getBaseLocationId must return.
        long locationId = row("hrpi_baselocation", "employee", TransferTestData.EMPLOYEE, "location", place,
                "iscurrentversion", "1", "businessstatus", "1", "datastatus", "1").getLong("id");

        assertEquals(locationId, service.getBaseLocationId(TransferTestData.EMPLOYEE));
        assertEquals(86L, service.getCountryId(TransferTestData.EMPLOYEE));
        assertEquals(TransferTestData.PERSON, service.getErmanfile(TransferTestData.FILE).get("person_id"));
    }
}
