// Stand-in for the platform class kd.hr.hbp.business.service.diff.HRPlugInProxyFactory: makes the proxy of an extension point.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extensionPoint, Object filter) {
        return new HRPluginProxy<>(defaultImpl, type, extensionPoint, filter);
    }
}
