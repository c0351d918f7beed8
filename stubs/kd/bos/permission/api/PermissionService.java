/*
 * Stand-in for the host platform's permission service. The real service reads the roles and
 * permissions configured on the platform; here the host's part grants a user its orgs per entity
 * with grant, and getPermOrgs gives back what was granted, else a result with no orgs.
 */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionService {
    private static final Map<String, HasPermOrgResult> GRANTS = new HashMap<>();

    public static void grant(long userId, String entity, HasPermOrgResult result) {
        GRANTS.put(userId + "/" + entity, result);
    }

    public static HasPermOrgResult getPermOrgs(long userId, String entity) {
        return GRANTS.getOrDefault(userId + "/" + entity, new HasPermOrgResult(false, new ArrayList<>()));
    }
}
