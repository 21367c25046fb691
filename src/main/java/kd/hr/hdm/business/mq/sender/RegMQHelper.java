/*
 * Publishes a personnel-change message for an employee's regularization records. syncProcessStatus
 * either hands the work to the new asynchronous change path, or builds a PerChgParam. That param
 * is filled from the employee file, the trial-period rows, the regularization process row and,
 * optionally, the exam-result row. It is serialized to JSON and sent through publish to the
 * "hpfs_perchg_queue" queue. One shared instance is reached through getInstance.
 */
package kd.hr.hdm.business.mq.sender;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hdm.business.common.HPFSTemplatePropertyHandler;
import kd.hr.hdm.business.reg.RegExamServiceHelper;
import kd.hr.hdm.business.reg.RegNewHpfsServiceHelper;
import kd.hr.hdm.business.reg.RegProcessServiceHelper;
import kd.hr.hdm.business.reg.domain.service.bill.IPersonAboutService;
import kd.hr.hdm.common.reg.constants.RegActionConstants;
import kd.hr.hpfs.business.perchg.bizentity.PerChgBizInfo;
import kd.hr.hpfs.business.perchg.bizentity.PerChgParam;

public class RegMQHelper {
    /**
     * Holder idiom: INSTANCE is created when this nested class is first loaded, on the first
     * getInstance call, and JVM class initialization makes that creation thread-safe.
     */
    private static final class RegMQHelperHolder {
        private static final RegMQHelper INSTANCE = new RegMQHelper();
    }

    private RegMQHelper() {
    }

    public static RegMQHelper getInstance() {
        return RegMQHelperHolder.INSTANCE;
    }

    private static final Log LOG = LogFactory.getLog(RegMQHelper.class);

    /**
     * isChangeStatus adds the process row id to dataRow, and isSynExamResult adds the exam-result
     * row id. Without either flag, only the two trial-period lists are sent.
     */
    public void syncProcessStatus(Long erManFileId, boolean isChangeStatus, boolean isSynExamResult) {
        // 是否走新的人事异动
        if (HPFSTemplatePropertyHandler.isNewChgAction("hdm_reg_hpfs_new")) {
            RegNewHpfsServiceHelper.getInstance().regNewHpfsChgAsync(erManFileId);
            return;
        }
        Map<String, Object> msg = new HashMap<>();
        msg.put("operatetype", 1020);
        PerChgParam param = new PerChgParam();
        param.setAppId("hdm");
        param.setUserId(RequestContext.get().getCurrUserId());
        PerChgBizInfo bizInfo = new PerChgBizInfo();
        Map<String, List<Long>> dataRow = new HashMap<>();
        // The employee file comes back as an untyped map, and the casts below expect its id
        // entries to be Long values.
        Map<String, Object> ermanfile = (Map<String, Object>) HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "getErmanfile", new Object[]{erManFileId});
        bizInfo.setOldErfileId(erManFileId);
        bizInfo.setOldPersonId((Long) ermanfile.get("person_id"));
        Long employeeId = (Long) ermanfile.get("employee_id");
        bizInfo.setOldEmployeeId(employeeId);
        bizInfo.setOldComempId((Long) ermanfile.get("cmpemp_id"));
        bizInfo.setOldDepempId((Long) ermanfile.get("depemp_id"));
        bizInfo.setBsed(new Date());

        // One employee filter is shared by the process lookup and the exam-result lookup.
        QFilter employeeFilter = new QFilter("bemployee", "=", employeeId);
        // 试用期及结果
        List<Long> trialPeriodIds = IPersonAboutService.getInstance().buildTrailsPKs(employeeId, "hrpi_trialperiod");
        List<Long> trialPeriodRstIds = IPersonAboutService.getInstance().buildTrailsPKs(employeeId, "hrpi_trialperiodrst");
        dataRow.put("hrpi_trialperiod", trialPeriodIds);
        dataRow.put("hrpi_trialperiodrst", trialPeriodRstIds);
        // A process row must exist for the employee, because its id is read below regardless of
        // isChangeStatus.
        DynamicObject process = RegProcessServiceHelper.PROCESS_SERVICE_HELPER.queryOne("id,regstatus", employeeFilter);
        LOG.info("process regstatus:{}", process);
        if (isChangeStatus) {
            List<Long> processId = new ArrayList<>();
            processId.add(process.getLong("id"));
            dataRow.put("hdm_regprocess", processId);
        }
        bizInfo.setBillId(process.getLong("id"));
        // Appending the current milliseconds gives each message its own bill source:
        // "hdm_regprocess" followed by the millisecond digits.
        bizInfo.setBillSource("hdm_regprocess" + System.currentTimeMillis());
        bizInfo.setActionId(RegActionConstants.REG_HALF_ACTION_ID);

        if (isSynExamResult) {
            // When isSynExamResult is true, an exam-result row must exist for the employee, since
            // its id is read directly.
            DynamicObject exam = RegExamServiceHelper.RESULT_SERVICE_HELPER.queryOne("id", employeeFilter);
            List<Long> examId = new ArrayList<>();
            examId.add(exam.getLong("id"));
            dataRow.put("hdm_regexamresult", examId);
        }
        List<PerChgBizInfo> bizInfoList = new ArrayList<>();
        bizInfo.setDataRow(dataRow);
        bizInfoList.add(bizInfo);
        param.setBizInfoList(bizInfoList);
        // The queue payload is a JSON object with two keys: operatetype set to 1020, and billdata
        // holding the serialized PerChgParam.
        msg.put("billdata", param);
        publish(JSONObject.toJSONString(msg), "hpfs_perchg_queue");
    }

    /**
     * Publish failures are logged and rethrown to the caller. The publisher is
     * closed in every case.
     */
    private void publish(String msg, String queueName) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("hr", queueName);
        try {
            publisher.publish(msg);
        } catch (Exception e) {
            LOG.error("MQHelper.publish:", e);
            // The exception is wrapped unchecked so callers need not declare it, after it has been
            // logged.
            throw new RuntimeException(e);
        } finally {
            publisher.close();
        }
    }
}
