package kd.hr.hdm.business.domain.parttime.batchimport;

import kd.hr.hdm.business.common.batch.EntryImportNumberToIdBO;
import kd.hr.hdm.business.domain.parttime.batchimport.handler.PartTimeJobImportHandler;
import kd.hr.hdm.business.domain.parttime.batchimport.handler.PartTimeOrgImportHandler;
import kd.hr.hdm.business.domain.parttime.batchimport.handler.PartTimePositionImportHandler;
import kd.hr.hdm.business.domain.parttime.batchimport.handler.PartTimeStpositionImportHandler;

/**
 * Number-to-id chain of the part-time entry import (department, position, standard position,
 * job); one instance per batch. The handlers do not read each other.
 */
public class PartTimeEntryImportNumberToIdBO extends EntryImportNumberToIdBO {

    public PartTimeEntryImportNumberToIdBO() {
        registerHandler(new PartTimeOrgImportHandler(this));
        registerHandler(new PartTimePositionImportHandler(this));
        registerHandler(new PartTimeStpositionImportHandler(this));
        registerHandler(new PartTimeJobImportHandler(this));
    }
}
