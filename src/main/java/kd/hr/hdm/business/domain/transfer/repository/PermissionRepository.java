/*
 * Checks the current user's operation and data permissions. An operation code is looked up by
 * number in the permission items of perm_permitem, and the item's id is then checked against the
 * current user from RequestContext together with an app and page id. Data-rule matching is handed
 * to HrcsExternalService. A single shared instance is returned by getInstance and keeps no
 * per-call state.
 */
package kd.hr.hdm.business.domain.transfer.repository;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hdm.business.domain.transfer.service.external.HrcsExternalService;
import kd.hr.hdm.common.transfer.util.ObjectUtils;

public class PermissionRepository {
    private static final Log LOGGER = LogFactory.getLog(PermissionRepository.class);
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("perm_permitem");
    private static final PermissionRepository COOP_HANDLE_REPOSITORY = new PermissionRepository();

    public static PermissionRepository getInstance() {
        return COOP_HANDLE_REPOSITORY;
    }

    /**
     * 检查操作权限
     *
     * @param pageId        pageId
     * @param operateNumber 操作码
     * @return
     */
    @Deprecated
    public boolean checkOperatePermission(String pageId, String operateNumber) {
        // Deprecated overload that always checks against the app id "hdm".
        return checkOperatePermission(pageId, operateNumber, "hdm");
    }

    /**
     * 检查操作权限
     * @param pageId 主实体标识
     * @param operateNumber 操作码
     * @param appId 应用标识
     * @return
     */
    public boolean checkOperatePermission(String pageId, String operateNumber, String appId){
        LOGGER.info("pageId:{},operateNumber：{}", pageId, operateNumber);
        DynamicObject query = SERVICE_HELPER.queryOne(new QFilter[]{new QFilter("number", "=", operateNumber)});
        // When no permission item has this number, the operation is not controlled by a permission
        // item, so the method returns true without asking the permission service.
        if (ObjectUtils.isEmpty(query)) {
            return true;
        }
        // The matched item's id is read as a string and passed as the specific permission to test
        // for this user, app and page.
        return PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), appId, pageId, query.getString("id"));
    }

    public Map<Object, Boolean> checkDataRule(String appId, String entityNumber, String permItemId, QFilter[] qFilters){
        return HrcsExternalService.getInstance().invokeMatchDataRule(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId, qFilters, null);
    }

}
