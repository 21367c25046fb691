/*
 * Applies transfer bills whose actual transfer date has arrived. Bills are selected either in bulk
 * or by id, and each one is run through a chain of checks. A bill that passes every check goes to
 * the secondary-development effect service inside a transaction. Both excuteEffectTransfer
 * overloads end in effectTransfer, which stops at the first failing check: the quit-person
 * predicate, person-change cross validation, the required-field predicate from
 * validateMustInputFields, and then base-data availability. The checks share one ValidateContext
 * per bill through its DataDiv, and later steps read results that earlier steps wrote.
 */
package kd.hr.hdm.business.domain.transfer.service.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hdm.business.domain.transfer.entity.DataDiv;
import kd.hr.hdm.business.domain.transfer.entity.ValidateContext;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.IEffectTransferService;
import kd.hr.hdm.business.domain.transfer.service.ITransferEffectForSecondDevelopService;
import kd.hr.hdm.business.domain.transfer.service.ITransferScheduleEffectValidatorService;
import kd.hr.hdm.business.domain.transfer.service.ITransferValidatorService;
import kd.hr.hdm.common.transfer.enums.PersonChangeOperateTypeEnum;

/**
 * 调动单生效服务实现
 */
public class EffectTransferServiceImpl implements IEffectTransferService {
    private static final Log LOGGER = LogFactory.getLog(EffectTransferServiceImpl.class);
    /**
     * Property list used by both queries; the required-field check reads arealitycompany,
     * arealityorg, postpattern, arealitystposition, arealityposition and arealityjob from the
     * loaded bill, so these must stay in the list.
     */
    private static final String SELECT_FIELDS =
            "id,billno,,effectdate,bemployee,bmanagescope,transferdate,auditstatus,plandate,person,org,"
                    + "transferstatus,postype,transferinstatus,transferoutstatus,billstatus,workflowflag,originator,transferstage,"
                    + "bdepemp,borg,postpattern,arealitystposition,arealitybaselocation,bcountry,realitydate,transferclassify,affaction,"
                    + "isinternationaltransfer,bcompany,isinternationaltransfer,bcompany,aplancompany,aplanorg,acompany,aorg,"
                    + "arealitycompany,arealityorg,baffiliateorg,aaffiliateorg,borglonghis,aplanorglonghis,aorglonghis,ahrbu,arealityorglonghis,baffiliateorglonghis,aaffiliateorglonghis,"
                    + "aposition,bposition,aplanposition,arealityposition,ajob,arealityjob,aevaluationjob,bevaluationjob,"
                    + "ajobclasstext,bjobclasstext,transfertype";


    @Override
    public void excuteEffectTransfer() {
        try {
            Calendar now = Calendar.getInstance();
            QFilter effectDateFilter = new QFilter("realitydate", "<=", now.getTime()); // 实际调动日期不晚于当前时间
            QFilter transferStatusFilter = new QFilter("transferstatus",  "=", "4"); // 调动执行中
            QFilter transferEffectStatusFilter = new QFilter("transfereffectstatus", "!=", "1");    //待生效
            // The filters are combined with AND, so a bill is picked only when its actual date is
            // not after now, its transfer status is "4" and its effect status is anything other
            // than "1".
            QFilter[] qFilters = new QFilter[]{effectDateFilter, transferStatusFilter, transferEffectStatusFilter};
            DynamicObject[] transBills = TransferBillRepository.getInstance().query(SELECT_FIELDS, qFilters);
            LOGGER.info("To_effect transferbills counts:{}", transBills.length);
            if (0 == transBills.length) {
                return;
            } else {
                // Each bill is handled on its own; effectTransfer catches its own exceptions, so
                // one failing bill does not stop the rest of the loop.
                for (DynamicObject transBill : transBills) {
                    effectTransfer(transBill);
                }
            }
        } catch (Exception ex) {
            // An exception from the query itself is logged and swallowed, so the caller sees a
            // normal return.
            LOGGER.error("excuteEffectTransfer exception:", ex);
        }
    }

    /**
     * 获取待生效的调动单数据
     */
    private DynamicObject getEffectTransferDys(Long id) {
        Calendar now = Calendar.getInstance();
        QFilter effectDateFilter = new QFilter("realitydate", "<=", now.getTime()); // 实际调动日期不晚于当前时间
        QFilter transferEffectStatusFilter = new QFilter("transfereffectstatus", "!=", "1");    //待生效
        QFilter idFilter = new QFilter("id", "=", id);
        // Unlike the bulk query, no transferstatus filter is applied here, so a bill in any
        // transfer status qualifies as long as its date and effect status match.
        QFilter[] qFilters = new QFilter[]{idFilter, effectDateFilter, transferEffectStatusFilter};
        DynamicObject[] transBills = TransferBillRepository.getInstance().query(SELECT_FIELDS, qFilters);
        // Returns null when the id does not match or the bill is not yet due;
        // excuteEffectTransfer(Long) then only logs.
        return transBills.length > 0 ? transBills[0] : null;
    }

    @Override
    public void excuteEffectTransfer(Long id) {
        LOGGER.info("EffectTransferServiceImpl.excuteEffectTransfer start, id:{}", id);
        DynamicObject transferDy = getEffectTransferDys(id);
        //如果单据存在
        if (transferDy != null) {
            //调动单生效
            effectTransfer(transferDy);
        }
        LOGGER.info("EffectTransferServiceImpl.excuteEffectTransfer end");
    }

    @Override
    public void effectTransfer(DynamicObject transBill) {
        try {
            TransferScheduleEffectValidatorServiceImpl transferValidatorService = (TransferScheduleEffectValidatorServiceImpl) ITransferScheduleEffectValidatorService.getInstance();
             // A fresh ValidateContext per bill collects the results of every check below, so
             // results from different bills never mix.
             DataDiv dataDiv = new DataDiv(transBill, new ValidateContext());

            // 离职员工不执行调动生效
            boolean quitValideBoolean = transferValidatorService.getQuitPredicate().test(dataDiv);
            // A false result means the person has quit; the bill is skipped and only a warning is
            // logged.
            if(!quitValideBoolean){
                LOGGER.warn("the person has quit, transfer effective terminate, the transferbill id is [{}]", transBill.getLong("id") );
                return;
            }
            transferValidatorService.excutePersonChangeCrossValidate(dataDiv);
            // Result level "1" from the cross validation counts as failure; any other level lets
            // processing continue.
            if("1".equals(dataDiv.getValidatorContext().getResultLevel())){
                LOGGER.warn("the transfer bill execute person change cross validate fail, " +
                        "the billId is :[{}], the validate message is :[{}]",
                        transBill.getLong("id"), dataDiv.getValidatorContext().getValidateResult());
                return;
            }
            boolean validatePass = validateMustInputFields().test(dataDiv);
            // 校验不通过，执行调动失败
            if(!validatePass){
                LOGGER.warn("the transfer bill execute must input fields fail, " +
                                "the billId is :[{}], the validate message is :[{}]",
                        transBill.getLong("id"), dataDiv.getValidatorContext().getValidateResult());
                return;
            }
            // 校验基础数据是否可用
            ITransferValidatorService.getInstance().validateBaseDataEnable(ResManager.loadKDString("保存", "", "", new Object[0])).test(Collections.singletonList(dataDiv));
            if(dataDiv.getValidatorContext().getValidateResult().size() > 0){
                LOGGER.error("validateBaseDataEnable error the billId is :[{}],, the validate message is :[{}]",
                        transBill.getLong("id"), dataDiv.getValidatorContext().getValidateResult());
                return;
            }
            // 二开扩展-执行人员异动生效
            LOGGER.info("Start event change service:");
            TransferEffectForSecondDevelopServiceImpl effectForSecondDevelopService = (TransferEffectForSecondDevelopServiceImpl) ITransferEffectForSecondDevelopService.getInstance();
            // The effect call runs in a required transaction; on an exception the transaction is
            // marked for rollback and the exception is logged, not rethrown, and the handle is
            // closed in finally either way.
            TXHandle tx = TX.required();
            try {
                effectForSecondDevelopService.excutePersonChangeEffect(
                        transBill.getLong("id"), PersonChangeOperateTypeEnum.OPERATE_TYPE_PERSON_CHANGE_EFFECT);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("effectForSecondDevelopService  excutePersonChangeEffect error:", e);
            } finally {
                tx.close();
            }
            LOGGER.info("End  event change service");

        } catch (Exception ex) {
            // Any other exception from the checks is logged with the bill's primary key and
            // swallowed.
            LOGGER.error("Transfer effect fail bills [{}], reason:{}", transBill.getPkValue(),ex);
        }
    }

    @Override
    public Predicate<DataDiv> validateMustInputFields() {
        // Names of missing fields are collected only for the log; the single error message stored
        // in the context is the same whatever is missing.
        return dataDiv -> {
            DynamicObject data = dataDiv.getDynamicObject();
            // At most three names can be added, because a blank post pattern matches none of the
            // three pattern branches below.
            List<String> fieldsNameList = new ArrayList<>(4);

            DynamicObject arealityCompany = data.getDynamicObject("arealitycompany");
            DynamicObject arealityOrg = data.getDynamicObject("arealityorg");
            DynamicObject arealityStPosition = data.getDynamicObject("arealitystposition");
            DynamicObject arealitypPsition = data.getDynamicObject("arealityposition");
            DynamicObject arealityJob= data.getDynamicObject("arealityjob");

            String fieldsName;
            if (Objects.isNull(arealityCompany)) {
                fieldsName = ResManager.loadKDString("“实际调入公司”", "EffectTransferServiceImpl_1", "hr-hdm-business", new Object[0]);
                fieldsNameList.add(fieldsName);
            }

            if (Objects.isNull(arealityOrg)) {
                fieldsName = ResManager.loadKDString("“实际调入部门”", "EffectTransferServiceImpl_2", "hr-hdm-business", new Object[0]);
                fieldsNameList.add(fieldsName);
            }

            String postPattern = data.getString("postpattern");
            if (StringUtils.isBlank(postPattern)) {
                fieldsName = ResManager.loadKDString("“任岗模式”", "EffectTransferServiceImpl_3", "hr-hdm-business", new Object[0]);
                fieldsNameList.add(fieldsName);
            }
            // Post patterns "0", "1" and "2" each require a different actual field: standard
            // position, position and job; any other non-blank value requires none of them.
            // Example: pattern "1" with company and department set but arealityposition null adds
            // one name, and the predicate returns false.
            if ("0".equals(postPattern) && Objects.isNull(arealityStPosition)) {
                fieldsName = ResManager.loadKDString("“实际调入标准岗位”", "EffectTransferServiceImpl_4", "hr-hdm-business", new Object[0]);
                fieldsNameList.add(fieldsName);

            } else if ("1".equals(postPattern) && Objects.isNull(arealitypPsition)) {
                fieldsName = ResManager.loadKDString("“实际调入岗位”", "EffectTransferServiceImpl_5", "hr-hdm-business", new Object[0]);
                fieldsNameList.add(fieldsName);

            } else if ("2".equals(postPattern) && Objects.isNull(arealityJob)) {
                fieldsName = ResManager.loadKDString("“实际调入任职职位”", "EffectTransferServiceImpl_6", "hr-hdm-business", new Object[0]);
                fieldsNameList.add(fieldsName);
            }
            // 收集必填校验结果
            if (!CollectionUtils.isEmpty(fieldsNameList)){
                LOGGER.warn("EffectTransferServiceImpl.validateMustInputFields error msg:{}", fieldsNameList);
                String errMsg = ResManager.loadKDString("请前往“更多>信息变更”补充信息。", "EffectTransferServiceImpl_7", "hr-hdm-business", new Object[0]);
                // Stored under key EffectTransferServiceImpl_7; effectTransfer logs the context's
                // validate result when this predicate fails.
                dataDiv.getValidatorContext().setResult("EffectTransferServiceImpl_7", errMsg);
                return false;
            }
            return true;
        };
    }
}
