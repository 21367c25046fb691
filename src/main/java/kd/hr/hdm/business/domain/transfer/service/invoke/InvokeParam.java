/*
 * Immutable holder for the cloud, app, service and method that name a remote call; InvokeHandler
 * reads these four values and logs them through toString.
 */
package kd.hr.hdm.business.domain.transfer.service.invoke;

/**
 * 微服务调用参数：云、应用、服务与方法
 */
public class InvokeParam {

    private final String cloudId;

    private final String appId;

    private final String serviceName;

    private final String methodName;

    public InvokeParam(String cloudId, String appId, String serviceName, String methodName) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.serviceName = serviceName;
        this.methodName = methodName;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public String toString() {
        // Example: cloud "a", app "b", service "S" and method "m" give "a.b.S.m"; a null part
        // prints as "null".
        return cloudId + "." + appId + "." + serviceName + "." + methodName;
    }
}
