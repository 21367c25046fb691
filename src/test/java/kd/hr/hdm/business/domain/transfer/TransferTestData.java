package kd.hr.hdm.business.domain.transfer;

import static kd.hr.hdm.business.StoreRows.row;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Rows of the transfer tests, put into the in-memory store through the stand-in's own API. */
public final class TransferTestData {

    public static final long EMPLOYEE = 501L;
    public static final long PERSON = 401L;
    public static final long FILE = 601L;
    public static final long DEPEMP = 701L;
    public static final long CMPEMP = 801L;

    public static final HRBaseServiceHelper BILLS = new HRBaseServiceHelper("hdm_transferbasebill");
    public static final HRBaseServiceHelper BATCHES = new HRBaseServiceHelper("hdm_transferbatch");

    private TransferTestData() {
    }

    /** A referenced base-data object with an id and, when given, a number. */
    public static DynamicObject ref(long id, String number) {
        DynamicObject ref = new DynamicObject();
        ref.set("id", id);
        if (number != null) {
            ref.set("number", number);
        }
        return ref;
    }

    /** The employee (labour relation status class given), its person and its current employee file. */
    public static void employee(long labrelStatus) {
        row("hrpi_employee", "id", EMPLOYEE, "labrelstatuscls", labrelStatus);
        row("hspm_ermanfile", "id", FILE, "number", "E001", "person", PERSON, "employee", EMPLOYEE, "depemp", DEPEMP,
                "cmpemp", CMPEMP, "businessstatus", "1", "iscurrentversion", "1");
    }

    /**
     * A transfer bill of the employee, due yesterday, in the given transfer status, post pattern "1" on a
     * position with a work role, action 1050 (new change action or not). Not saved.
     */
    public static DynamicObject bill(String billno, String transferStatus, boolean newChgAction) {
        DynamicObject bill = BILLS.generateEmptyDynamicObject();
        bill.set("billno", billno);
        bill.set("transferstatus", transferStatus);
        bill.set("transfereffectstatus", "0");
        bill.set("originator", "1");
        bill.set("realitydate", new Date(System.currentTimeMillis() - 86_400_000L));
        DynamicObject person = ref(PERSON, "E001");
        person.set("name", "张三");
        bill.set("person", person);
        bill.set("bemployee", EMPLOYEE);
        DynamicObject file = ref(FILE, "E001");
        file.set("cmpemp", ref(CMPEMP, null));
        bill.set("ermanfile", file);
        bill.set("bdepemp", ref(DEPEMP, null));
        DynamicObject action = ref(1050L, null);
        action.set("isnewchgaction", newChgAction);
        bill.set("affaction", action);
        bill.set("arealitycompany", ref(11L, "C1"));
        bill.set("arealityorg", ref(21L, "O1"));
        bill.set("postpattern", "1");
        DynamicObject position = ref(31L, "P1");
        position.set("workrole", ref(41L, null));
        bill.set("arealityposition", position);
        bill.set("bmanagescope", 901L);
        bill.set("amanagescope", 901L);
        bill.set("bbaselocation", 51L);
        bill.set("arealitybaselocation", 51L);
        bill.set("borg", 21L);
        bill.set("aorg", 21L);
        return bill;
    }

    public static long save(DynamicObject bill) {
        return BILLS.saveOne(bill).getLong("id");
    }

    public static DynamicObject stored(long id) {
        return BILLS.queryOne(id);
    }

    /** Runs the action and gives what it printed to stderr (published messages and logs). */
    public static String printed(Runnable action) {
        PrintStream before = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(before);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public static int count(String text, String part) {
        int count = 0;
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1)) {
            count++;
        }
        return count;
    }
}
