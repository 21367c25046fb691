/*
 * Writes regularization trace rows, one per employee, all stamped with the same operator, type and
 * time, and saves them in a single batch call.
 */
package kd.hr.hdm.business.reg;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 转正跟踪记录（hdm_regtrace）服务
 */
public class RegTraceServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(RegTraceServiceHelper.class);

    public static final HRBaseServiceHelper REG_TRACE_SERVICE_HELPER = new HRBaseServiceHelper("hdm_regtrace");

    private RegTraceServiceHelper() {
    }

    /**
     * 批量记录转正跟踪：每个员工一条
     * @param empIds 员工ID
     * @param personIds 人员ID，与 empIds 按下标对应
     * @param userId 操作人
     * @param traceType 跟踪类型（RegTraceEnum 的编码）
     */
    public static void logBatchRegular(List<Long> empIds, List<Long> personIds, long userId, String traceType) {
        // The timestamp is taken once before the loop, so every row in the batch gets the same
        // optime.
        Date now = new Date();
        DynamicObject[] traces = new DynamicObject[empIds.size()];
        // personIds is read by the same index, so it must be at least as long as empIds. An empty
        // empIds saves an empty array.
        for (int i = 0; i < empIds.size(); i++) {
            DynamicObject trace = REG_TRACE_SERVICE_HELPER.generateEmptyDynamicObject();
            trace.set("bemployee", empIds.get(i));
            trace.set("person", personIds.get(i));
            trace.set("trace", userId);
            trace.set("type", traceType);
            trace.set("optime", now);
            traces[i] = trace;
        }
        REG_TRACE_SERVICE_HELPER.save(traces);
        LOGGER.info("logBatchRegular employees:{} type:{}", empIds, traceType);
    }
}
