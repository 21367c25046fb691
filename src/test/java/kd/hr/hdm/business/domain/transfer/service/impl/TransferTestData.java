package kd.hr.hdm.business.domain.transfer.service.impl;

import static kd.hr.hdm.business.StoreRows.row;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rows of the store the transfer validation tests share: a person with an employee and an employment, base data
 * and transfer bills referring to them.
 */
final class TransferTestData {

    static final Date REALITY_DATE = day(2024, 6, 1);

    private static final AtomicInteger BILLS = new AtomicInteger();

    private TransferTestData() {
    }

    static Date day(int year, int month, int day) {
        return java.sql.Timestamp.valueOf(java.time.LocalDate.of(year, month, day).atStartOfDay());
    }

    /** Base data of entity with the number, enabled, in business since 2020-01-01. */
    static DynamicObject baseData(String entity, String number) {
        return row(entity, "number", number, "name", number, "enable", "1", "firstbsed", day(2020, 1, 1),
                "establishmentdate", day(2020, 1, 1));
    }

    /** A bill of a new person, postpattern "1" (position), stored in hdm_transferbasebill. */
    static DynamicObject bill(String auditStatus, String originator) {
        String n = String.valueOf(BILLS.incrementAndGet());
        DynamicObject person = row("hrpi_person", "name", "P" + n, "number", "N" + n);
        DynamicObject employee = row("hrpi_employee", "person", person, "name", "P" + n);
        DynamicObject depemp = row("hrpi_depemp", "employee", employee, "person", person);
        DynamicObject position = baseData("haos_position", "POS" + n);
        DynamicObject org = baseData("haos_adminorg", "ORG" + n);
        DynamicObject company = baseData("haos_adminorg", "CMP" + n);
        return row("hdm_transferbasebill", "billno", "B" + n, "auditstatus", auditStatus, "billstatus", auditStatus,
                "originator", originator, "transferstatus", "0", "person", person, "bemployee", employee,
                "bdepemp", depemp, "postpattern", "1", "aposition", position, "arealityposition", position,
                "arealityorg", org, "aorg", org, "arealitycompany", company, "acompany", company,
                "realitydate", REALITY_DATE);
    }
}
