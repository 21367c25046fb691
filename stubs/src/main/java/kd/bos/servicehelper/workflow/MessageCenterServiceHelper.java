// Stand-in for the platform class kd.bos.servicehelper.workflow.MessageCenterServiceHelper: prints messages and gives each a new id.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final AtomicLong IDS = new AtomicLong();

    public static long sendMessage(MessageInfo messageInfo) {
        long id = IDS.incrementAndGet();
        System.err.println("[Message " + id + "] " + messageInfo);
        return id;
    }

    public static void retractMessage(Long messageId) {
        System.err.println("[Message " + messageId + "] retracted");
    }

    public static void deleteMessage(List<Object> messageIds) {
        System.err.println("[Message " + messageIds + "] deleted");
    }
}
