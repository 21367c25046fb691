// Stand-in for the platform class kd.sdk.hr.hspm.common.result.PerChgSend: sends a person-change message (printed).
package kd.sdk.hr.hspm.common.result;

public class PerChgSend {

    public static void sendMsg(String msg) {
        System.err.println("[PerChgSend] " + msg);
    }
}
