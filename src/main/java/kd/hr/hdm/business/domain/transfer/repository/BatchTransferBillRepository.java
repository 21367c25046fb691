/*
 * Holds one shared HRBaseServiceHelper for hdm_transferbatch and hands it out raw; the class
 * itself cannot be instantiated.
 */
package kd.hr.hdm.business.domain.transfer.repository;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 批量调动单仓储（hdm_transferbatch）；the import's entry numbers are coded in its context.
 */
public class BatchTransferBillRepository {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hdm_transferbatch");

    private BatchTransferBillRepository() {
    }

    public static HRBaseServiceHelper getServiceHelper() {
        return SERVICE_HELPER;
    }
}
