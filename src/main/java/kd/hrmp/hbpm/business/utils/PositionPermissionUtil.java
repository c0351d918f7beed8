/*
 * Looks up the organisations a user may work with through PermissionService: the admin orgs
 * granted for hbpm_adminorg, converted to AuthorizedOrgResult, and the orgs the request's current
 * user holds for hbpm_position.
 */
package kd.hrmp.hbpm.business.utils;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 岗位权限工具
 */
public class PositionPermissionUtil {

    /**
     * 用户有管理权限的行政组织
     */
    public static AuthorizedOrgResult getHasPermAdminOrg(long userId) {
        HasPermOrgResult result = PermissionService.getPermOrgs(userId, "hbpm_adminorg");
        // The conversion gives the all-organisations flag and id list in the AuthorizedOrgResult
        // form that validateAdminOrgHasPerm takes.
        return new AuthorizedOrgResult(result.hasAllOrgPerm(), result.getHasPermOrgs());
    }

    /**
     * 当前用户有岗位操作权限的组织
     */
    public static HasPermOrgResult getPosHasPermOrg() {
        // The user comes from RequestContext, so it must be set before this is called, as main
        // does before running any operation.
        return PermissionService.getPermOrgs(RequestContext.get().getCurrUserId(), "hbpm_position");
    }
}
