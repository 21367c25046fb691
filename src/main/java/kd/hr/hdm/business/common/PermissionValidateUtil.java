/*
 * Resolves the application id used for permission checks and checks the current user's permission
 * through the platform permission service. getPermissionAppId reads the id from a form's show
 * parameters. setAppId and getAppId store and read it in Redis under a key built from the tenant
 * and trace id, so a value set earlier in a trace can be read later in the same trace. Each read
 * falls back to the hdm app id when nothing is found.
 */
package kd.hr.hdm.business.common;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.common.transfer.enums.TransferAppIdEnum;

public class PermissionValidateUtil {

    private static final Log LOGGER = LogFactory.getLog(PermissionValidateUtil.class);

    /**
     * Single cache instance shared by setAppId and getAppId across all threads.
     */
    private static final RedisSessionlessCache sessionCache = new RedisSessionlessCache(null);

    /**
     * 权限校验。
     *
     * @param appId         应用编号
     * @param entityNum     实体标识（entity number）
     * @param permItemId    功能点Id
     */
    public static boolean checkPermission(String appId, String entityNum, String permItemId) {
        long currUserId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.checkPermission(currUserId, appId, entityNum, permItemId);
    }

    /**
     * 获取权限校验应用id。
     *
     * @param view  支持传null
     * @return 应用id
     */
    public static String getPermissionAppId(IFormView view) {
        String appId = view == null ? null : view.getFormShowParameter().getAppId();
        // Both a null view and a view with an empty app id end here with the hdm default.
        appId = HRStringUtils.isEmpty(appId) ? TransferAppIdEnum.hdm.appId : appId;
        LOGGER.info("PermissionValidateUtil.getPermissionAppId , appId:{}", appId);
        return appId;
    }

    /**
     * 保存appId
     *
     * @param appId 应用id
     */
    public static void setAppId(String appId) {
        // The entry expires after 8 hours. Its key includes the trace id, so only a getAppId call
        // carrying the same trace id sees this value.
        sessionCache.put(getKey(), appId, 8, TimeUnit.HOURS);
    }

    /**
     * 获取appId
     *
     * @return 应用id
     */
    public static String getAppId() {
        String appId = sessionCache.get(getKey());
        // A missed or expired entry yields the hdm default rather than null.
        return HRStringUtils.isEmpty(appId) ? TransferAppIdEnum.hdm.appId : appId;
    }

    private static String getKey() {
        StringBuilder sb = new StringBuilder();
        // Tenant id, the literal "hr", the hdm app id and the trace id are joined without
        // separators, so entries from different tenants or traces never share a key.
        sb.append(RequestContext.get().getTenantId()).append("hr").append(TransferAppIdEnum.hdm.appId).append(RequestContext.get().getTraceId());
        return sb.toString();
    }
}
