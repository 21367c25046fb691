package kd.hr.hdm.business.domain.transfer.batchimport;

import kd.hr.hdm.business.common.batch.EntryImportNumberToIdBO;
import kd.hr.hdm.business.domain.transfer.batchimport.handler.EvaluationJobImportHandler;
import kd.hr.hdm.business.domain.transfer.batchimport.handler.EvaluationJobRelativeScmInfoHandler;
import kd.hr.hdm.business.domain.transfer.batchimport.handler.JobGradeImportHandler;
import kd.hr.hdm.business.domain.transfer.batchimport.handler.JobGradeScmImportHandler;
import kd.hr.hdm.business.domain.transfer.batchimport.handler.JobImportHandler;
import kd.hr.hdm.business.domain.transfer.batchimport.handler.JobLevelImportHandler;
import kd.hr.hdm.business.domain.transfer.batchimport.handler.JobLevelScmImportHandler;
import kd.hr.hdm.business.domain.transfer.batchimport.handler.OrgImportHandler;
import kd.hr.hdm.business.domain.transfer.batchimport.handler.PositionImportHandler;
import kd.hr.hdm.business.domain.transfer.batchimport.handler.StpositionImportHandler;

/**
 * Number-to-id chain of the transfer batch-entry import; one instance per batch.
 * <p>
 * Stage 1: org, position, standard position, job, evaluation job, its scheme info, job level
 * scheme, job grade scheme. All their lookups run before any row is rewritten, because the
 * standard position lookup pairs the org numbers with the org ids, the position lookups read the
 * evaluation-control flag the rewrite may clear, and the evaluation job and scheme lookups read the
 * maps of the handlers before them. Their rewrites run in the same order, because each reads the
 * ids the earlier ones wrote.
 * <p>
 * Stage 2: job level and job grade, which pick up the scheme ids stage 1 wrote.
 */
public class TransferEntryImportNumberToIdBO extends EntryImportNumberToIdBO {

    public TransferEntryImportNumberToIdBO() {
        newStage();
        registerHandler(new OrgImportHandler(this));
        registerHandler(new PositionImportHandler(this));
        registerHandler(new StpositionImportHandler(this));
        registerHandler(new JobImportHandler(this));
        registerHandler(new EvaluationJobImportHandler(this));
        registerHandler(new EvaluationJobRelativeScmInfoHandler(this));
        registerHandler(new JobLevelScmImportHandler(this));
        registerHandler(new JobGradeScmImportHandler(this));
        newStage();
        registerHandler(new JobLevelImportHandler(this));
        registerHandler(new JobGradeImportHandler(this));
    }
}
