/*
 * Gives the tests their host. Before each test it empties the store and signs in a user with
 * limited org permissions. Its helpers save seed rows, run one validator over hbpm_position rows
 * and compare the messages of each row.
 */
package kd.hrmp.hbpm.opplugin;

import static host.PositionOperationsExample.ADMIN_ORG;
import static host.PositionOperationsExample.ORG;
import static host.PositionOperationsExample.USER_ID;
import static host.PositionOperationsExample.runOperation;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The host's part for the tests: an empty store, the current user with its permissions, and a run
 * of validators on hbpm_position rows.
 */
abstract class ValidatorTestBase {

    @BeforeEach
    void setUpHost() {
        // The store outlives each test, so it is emptied first; the user and the grants are static
        // and are overwritten below.
        HRBaseServiceHelper.clearStore();
        RequestContext.get().setCurrUserId(USER_ID);
        // false means not all orgs: the user has only ORG for positions and only ADMIN_ORG for
        // admin orgs, and any other entity gives no orgs.
        PermissionService.grant(USER_ID, "hbpm_position", new HasPermOrgResult(false, Arrays.asList(ORG.getLong("id"))));
        PermissionService.grant(USER_ID, "hbpm_adminorg", new HasPermOrgResult(false, Arrays.asList(ADMIN_ORG.getLong("id"))));
    }

    static void store(String entity, DynamicObject... rows) {
        new HRBaseServiceHelper(entity).save(rows);
    }

    static List<List<String>> run(String operateKey, OperateOption option, AbstractValidator validator, DynamicObject... rows) {
        return runOperation("hbpm_position", operateKey, option, Arrays.asList(validator), rows);
    }

    /**
     * Asserts each row's messages, in row order.
     */
    @SafeVarargs
    static void assertMessages(List<List<String>> actual, List<String>... expected) {
        // There is one expected list per row. Row count, message order and wording must all match,
        // and a row without messages needs an empty messages().
        assertEquals(Arrays.asList(expected), actual);
    }

    static List<String> messages(String... messages) {
        return Arrays.asList(messages);
    }
}
