package kd.hr.hdm.business.domain.parttime.batchimport;

import java.util.List;
import java.util.function.Predicate;

import kd.hr.hdm.business.common.batch.EntryImportWrapper;
import kd.hr.hdm.business.domain.transfer.service.HdmDomainServiceFactory;

/**
 * Validation of imported part-time entries: before the rows are built (raw numbers) and after
 * (ids). Every check records its errors on the rows and answers true.
 */
public interface PartTimeEntryImportValidateService {

    static PartTimeEntryImportValidateService getInstance() {
        return HdmDomainServiceFactory.getService(PartTimeEntryImportValidateService.class);
    }

    Predicate<List<EntryImportWrapper>> beforeDataInitValidate();

    Predicate<List<EntryImportWrapper>> afterDataInitValidate();

    Predicate<EntryImportWrapper> doCommonValiddate();

    Predicate<EntryImportWrapper> doBusinessValiddate();
}
