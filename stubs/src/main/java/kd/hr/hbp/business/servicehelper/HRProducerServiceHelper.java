// Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRProducerServiceHelper: publishes an action message (printed).
package kd.hr.hbp.business.servicehelper;

import java.util.Map;

public class HRProducerServiceHelper {

    public static void publishAction(Map<String, Object> message) {
        System.err.println("[HRProducerServiceHelper] " + message);
    }
}
