// Stand-in for the platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper: bill numbers from a counter, distinct in a run.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final AtomicLong COUNTER = new AtomicLong();

    /**
     * Ignores entity, data and org, unlike a real code rule; numbers just count up.
     */
    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        return String.format("NO%08d", COUNTER.incrementAndGet());
    }

    public static List<String> getNumbers(String entityNumber, List<DynamicObject> data) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : data) {
            numbers.add(getNumber(entityNumber, row, null));
        }
        return numbers;
    }
}
