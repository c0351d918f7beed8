/*
 * Calls each PositionValidatorServiceHelper rule directly with one passing and one failing
 * argument set, asserting the exact returned string, where an empty string means the rule holds.
 * The last test runs PositionBaseValidator with and without the skip property to show that isSkip
 * hides a check.
 */
package kd.hrmp.hbpm.opplugin;

import static host.PositionOperationsExample.ADMIN_ORG;
import static host.PositionOperationsExample.CHINA;
import static host.PositionOperationsExample.DISABLED_ADMIN_ORG;
import static host.PositionOperationsExample.ORG;
import static host.PositionOperationsExample.OTHER_ORG;
import static host.PositionOperationsExample.SHANGHAI;
import static host.PositionOperationsExample.USA;
import static host.PositionOperationsExample.date;
import static host.PositionOperationsExample.position;
import static host.PositionOperationsExample.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionBaseValidator;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionValidatorServiceHelper;

class PositionValidatorServiceHelperTest extends ValidatorTestBase {
    /**
     * The helper holds no state, so one instance serves every test.
     */
    private final PositionValidatorServiceHelper helper = new PositionValidatorServiceHelper();

    @Test
    void dateRulesCompareByDay() {
        // Later the same day is not later than today.
        assertEquals("", helper.validateBSedLessAssignDate(new Date(), PositionUtils.getCurrentDate()));
        // The message names the limit date, not bsed.
        assertEquals("生效日期不能晚于2022-01-01。", helper.validateBSedLessAssignDate(date("2022-01-02"), date("2022-01-01")));
        assertEquals("", helper.validateBSedAndAdminOrgEstablishmentDate(date("2020-01-01"), ADMIN_ORG));
        assertEquals("", helper.validateBSedAndAdminOrgEstablishmentDate(date("2019-01-01"), null));
        assertEquals("生效日期不能早于行政组织的成立日期2020-01-01。", helper.validateBSedAndAdminOrgEstablishmentDate(date("2019-12-31"), ADMIN_ORG));
        // The establishment date is one hour after midnight of bsed's day, and it passes because
        // the comparison is by day.
        assertEquals("", helper.validateBSedAndEstablishmentDate(date("2021-01-01"), new Date(date("2021-01-01").getTime() + 3600000L)));
        assertEquals("生效日期不能早于岗位的设立日期2021-01-01。", helper.validateBSedAndEstablishmentDate(date("2020-12-31"), date("2021-01-01")));
        // The default position's firstbsed is 2021-01-01, so a bsed on that day passes and the day
        // before fails.
        assertEquals("", helper.validateEstablishLessParentFirstBsed(date("2021-01-01"), position(1L, "P001")));
        assertEquals("生效日期不能早于上级岗位的最早生效日期2021-01-01。", helper.validateEstablishLessParentFirstBsed(date("2020-12-31"), position(1L, "P001")));
        assertEquals("", helper.validateFirstBsed(date("2021-01-01"), date("2021-01-01")));
        assertEquals("生效日期不能早于最早生效日期2021-01-01。", helper.validateFirstBsed(date("2020-12-31"), date("2021-01-01")));
        // Equal ids pass whatever the date; different ids fail, and the date shows up in the
        // message.
        assertEquals("", helper.validateParentIsModifier(2L, 2L, date("2022-01-01")));
        assertEquals("生效日期早于2022-01-01时，不能修改上级岗位。", helper.validateParentIsModifier(3L, 2L, date("2022-01-01")));
    }

    @Test
    void referenceRules() {
        assertEquals("", helper.validateCountryAndCity(CHINA, SHANGHAI));
        // A missing country passes whatever the city.
        assertEquals("", helper.validateCountryAndCity(null, SHANGHAI));
        assertEquals("所在城市必须是国家地区下的所在城市。", helper.validateCountryAndCity(USA, SHANGHAI));
        assertEquals("", helper.validateOrgNotNull(ORG));
        assertEquals("“组织”不能为空。", helper.validateOrgNotNull(null));
        // A row with id 0 is refused like a null org.
        assertEquals("“组织”不能为空。", helper.validateOrgNotNull(row("bos_org", 0L)));
        assertEquals("", helper.validateAdminOrgEnable(ADMIN_ORG));
        assertEquals("行政组织已禁用。", helper.validateAdminOrgEnable(DISABLED_ADMIN_ORG));
        assertEquals("", helper.validatePositionTypeIsEmpty(position(1L, "P001")));
        assertEquals("“岗位类型”不能为空。", helper.validatePositionTypeIsEmpty(position(1L, "P001", "positiontype", null)));
        assertEquals("", helper.validateIsInitComplete(position(1L, "P001")));
        assertEquals("岗位未完成定岗初始化。", helper.validateIsInitComplete(position(1L, "P001", "initstatus", "0")));
        assertEquals("", helper.validateParentIsComplete(position(1L, "P001")));
        // A null initstatus fails the same as "0".
        assertEquals("上级岗位未完成定岗初始化。", helper.validateParentIsComplete(position(1L, "P001", "initstatus", null)));
    }

    @Test
    void storedRowRulesLookUpByNumber() {
        Map<String, DynamicObject> stored = Collections.singletonMap("P001", position(1L, "P001"));
        // P002 is not in the map, so even a changed admin org passes.
        assertEquals("", helper.validateAdminOrgIsChange(position(2L, "P002", "adminorg", DISABLED_ADMIN_ORG), stored));
        assertEquals("", helper.validateAdminOrgIsChange(position(1L, "P001"), stored));
        assertEquals("不能修改“行政组织”。", helper.validateAdminOrgIsChange(position(1L, "P001", "adminorg", DISABLED_ADMIN_ORG), stored));
        assertEquals("", helper.validateEstabDateIsChange(position(2L, "P002", "establishmentdate", date("2020-01-01")), stored));
        assertEquals("", helper.validateEstabDateIsChange(position(1L, "P001"), stored));
        // A one-day move of the establishment date is enough to fail.
        assertEquals("不能修改“设立日期”。", helper.validateEstabDateIsChange(position(1L, "P001", "establishmentdate", date("2021-01-02")), stored));
    }

    @Test
    void permissionRules() {
        AuthorizedOrgResult adminOrgs = new AuthorizedOrgResult(false, Arrays.asList(ADMIN_ORG.getLong("id")));
        assertEquals("", helper.validateAdminOrgHasPerm(ADMIN_ORG, adminOrgs));
        // The all-organisations flag passes an ungranted admin org even with an empty list.
        assertEquals("", helper.validateAdminOrgHasPerm(DISABLED_ADMIN_ORG, new AuthorizedOrgResult(true, Collections.emptyList())));
        assertEquals("无该行政组织的管理权限。", helper.validateAdminOrgHasPerm(DISABLED_ADMIN_ORG, adminOrgs));
        HasPermOrgResult orgs = new HasPermOrgResult(false, Arrays.asList(ORG.getLong("id")));
        assertEquals("", helper.validateOrgHasPerm(ORG, orgs));
        // The all-organisations flag passes an ungranted org even with an empty list.
        assertEquals("", helper.validateOrgHasPerm(OTHER_ORG, new HasPermOrgResult(true, Collections.emptyList())));
        assertEquals("无该组织的岗位操作权限。", helper.validateOrgHasPerm(OTHER_ORG, orgs));
    }

    @Test
    void skippedCheckNamedInSystemProperty() {
        // The row's only broken rule is its disabled admin org.
        DynamicObject position = position(1L, "P001", "adminorg", DISABLED_ADMIN_ORG);
        System.setProperty("hbpm.position.validate.skip", "validateOrgNotNull, validateAdminOrgAbility");
        // The property is cleared in finally even if the assertion fails, because isSkip reads it
        // on every call and a leftover value would hide checks in later tests in the same JVM.
        try {
            assertMessages(run("save", OperateOption.create(), new PositionBaseValidator(), position), messages());
        } finally {
            System.clearProperty("hbpm.position.validate.skip");
        }
        // The same row, run after the property is cleared, now gets the disabled-org message,
        // which shows that the skip list alone hid it.
        assertMessages(run("save", OperateOption.create(), new PositionBaseValidator(), position), messages("fatal: 行政组织已禁用。"));
    }
}
