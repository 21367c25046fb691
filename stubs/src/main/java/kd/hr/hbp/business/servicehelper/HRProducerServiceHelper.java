// Stand-in for the platform class kd.hr.hbp.business.servicehelper.HRProducerServiceHelper: publishes an action message (printed).
package kd.hr.hbp.business.servicehelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class HRProducerServiceHelper {

    /**
     * Prints the message and does the receiving application's part: the "haos_position" rows that its params
     * (JSON in Base64) name under "position" are disabled, as the module publishes it to disable dark positions.
     */
    public static void publishAction(Map<String, Object> message) {
        System.err.println("[HRProducerServiceHelper] " + message);
        String params = new String(Base64.getDecoder().decode((String) message.get("params")), StandardCharsets.UTF_8);
        JSONArray positions = JSON.parseObject(params).getJSONArray("position");
        if (positions != null) {
            HRMServiceHelper.setEnable(positions, "0");
        }
    }
}
