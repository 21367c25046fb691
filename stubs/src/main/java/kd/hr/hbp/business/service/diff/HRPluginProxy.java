// Stand-in for the platform class kd.hr.hbp.business.service.diff.HRPluginProxy: calls the registered extensions of a point; none are registered.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    public HRPluginProxy(T defaultImpl, Class<T> type, String extensionPoint, Object filter) {
    }

    /** The results of fn on every registered extension: with none registered, an empty list. */
    public <R> List<R> callReplace(Function<T, R> fn) {
        return new ArrayList<>();
    }
}
