// Stand-in for the platform class kd.bos.extplugin.PluginProxy: an extension point with no extension registered, so calls go to the default implementation.
package kd.bos.extplugin;

import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultImpl;

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extensionPoint, Object filter) {
        return new PluginProxy<>(defaultImpl);
    }

    public <R> R callReplaceIfPresent(Function<T, R> fn) {
        return defaultImpl == null ? null : fn.apply(defaultImpl);
    }
}
