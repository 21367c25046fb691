package kd.hr.hdm.common.transfer.util;

/**
 * Select lists of the transfer pages.
 */
public final class TransferPageHelperUtil {

    /** Fields of a transfer bill read by termination, staffing and quit handling. */
    public static final String QUERYFIELD = "id,billno,billstatus,auditstatus,transferstatus,transferinstatus,"
            + "transferoutstatus,originator,workflowflag,transferstage,person,bemployee,bdepemp,borg,bposition,bjob,"
            + "arealityorg,arealityposition,arealityjob,laborreltype,plandate,realitydate,"
            + "terminationreason,terminationdesc,terminationperson,terminationtime";

    /** Fields of a batch transfer bill and its entries read by batch termination. */
    public static final String BATCHQUERYFIELD = "id,billno,billstatus,auditstatus,entryentity.id,entryentity.ebillno,"
            + "entryentity.entrybillstatus,entryentity.entryauditstatus,entryentity.transfereffectstatus,"
            + "entryentity.transferstatus,entryentity.transferinstatus,entryentity.transferoutstatus,"
            + "entryentity.person,entryentity.bemployee,entryentity.bdepemp,"
            + "entryentity.terminationreason,entryentity.terminationdesc,entryentity.terminationperson,"
            + "entryentity.terminationtime";

    private TransferPageHelperUtil() {
    }
}
