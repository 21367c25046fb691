// Stand-in for the platform class kd.bos.servicehelper.DispatchServiceHelper: calls of platform services (shared-service tasks, bill operations): a task termination prints its request; answered plainly.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DispatchServiceHelper {

    /**
     * Unlike the real helper, which calls whichever remote service is named, this stub ignores
     * cloud and answers only terminateOrDeleteTask, throwing UnsupportedOperationException for any
     * other key.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String key = app + "." + service + "." + method;
        switch (key) {
            case "hstc.ITaskService.terminateOrDeleteTask":
                System.err.println("[hstc terminateOrDeleteTask] entity=" + args[0] + " billIds=" + ((Map<?, ?>) args[1]).keySet()
                        + " operator=" + ((Map<?, ?>) args[2]).get("operatorId"));
                return success();
            default:
                throw new UnsupportedOperationException("No stand-in for the remote service " + key);
        }
    }

    /**
     * Likewise only invokeOperation is answered here; other keys throw.
     */
    public static Object invokeBOSService(String app, String service, String method, Object... args) {
        String key = app + "." + service + "." + method;
        switch (key) {
            case "hdm.OperationService.invokeOperation": return invokeOperation(args);
            default:
                throw new UnsupportedOperationException("No stand-in for the remote service " + key);
        }
    }

    /** (operation, entity, ids, option): "discard" sets billstatus "F" on the stored bills. */
    private static Map<String, Object> invokeOperation(Object[] args) {
        if (!"discard".equals(args[0])) {
            throw new UnsupportedOperationException("No stand-in for the operation " + args[0]);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper((String) args[1]);
        for (DynamicObject bill : helper.query("billstatus",
                new QFilter("id", "in", Arrays.asList((Object[]) args[2])).toArray())) {
            bill.set("billstatus", "F");
            helper.updateOne(bill);
        }
        return success();
    }

    private static Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        return result;
    }
}
