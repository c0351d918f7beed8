/*
 * Runs position validators over small batches of rows and compares each row's messages with the
 * expected ones, in row order. Most tests first store the rows the validator should find already
 * saved, then build the batch, so stored rows and batch rows together decide each outcome. The
 * position-init test instead runs PositionInitValidator over hbpm_positioninit rows.
 */
package kd.hrmp.hbpm.opplugin;

import static host.PositionOperationsExample.DISABLED_ADMIN_ORG;
import static host.PositionOperationsExample.date;
import static host.PositionOperationsExample.option;
import static host.PositionOperationsExample.position;
import static host.PositionOperationsExample.positionRow;
import static host.PositionOperationsExample.row;
import static host.PositionOperationsExample.runOperation;
import static host.PositionOperationsExample.teams;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionDisableValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionFutureEffectValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisInitValidator;
import kd.hrmp.hbpm.opplugin.web.validate.PositionInitValidator;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.CtrlStrategyValidator;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.NameValidator;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionBaseValidator;

/**
 * The branches the jobs rest on, grouped by validator.
 */
class ValidatorRulesTest extends ValidatorTestBase {

    @Test
    void migrationSkipsAdminOrgAndParentDatesOnly() {
        // The shared parent's firstbsed of 2019-12-01 is after both rows' bsed of 2019-06-01, yet
        // under the migration option neither row is expected to be flagged for it.
        DynamicObject parent = position(9L, "P009", "firstbsed", date("2019-12-01"));
        // Row 1 has its own establishmentdate, before its bsed, and passes. Row 2 has none and is
        // expected to get the fatal establishment-date message, so migration still keeps that
        // check.
        assertMessages(run("save", option("dataFrom", "migration"), new PositionBaseValidator(),
                        position(1L, "P001", "bsed", date("2019-06-01"), "establishmentdate", date("2019-01-01"), "parent", parent),
                        position(2L, "P002", "bsed", date("2019-06-01"), "parent", parent)),
                messages(), messages("fatal: 生效日期不能早于岗位的设立日期2021-01-01。"));
    }

    @Test
    void ctrlStrategyCheckedOnlyOnImportOverStoredValue() {
        // Row 1 is stored with an empty ctrlstrategy and row 2 without one; the batch sets both to
        // "2".
        store("hbpm_position", position(1L, "P001", "ctrlstrategy", ""), position(2L, "P002"));
        DynamicObject[] rows = {position(1L, "P001", "ctrlstrategy", "2"), position(2L, "P002", "ctrlstrategy", "2")};
        assertMessages(run("save", OperateOption.create(), new CtrlStrategyValidator(), rows), messages(), messages());
        assertMessages(run("save", option("importtype", "new"), new CtrlStrategyValidator(), rows), messages(), messages());
        // Only an override import is checked, and only row 2, whose stored row lacks the field, is
        // rejected; row 1, stored with an empty string, may change.
        assertMessages(run("save", option("importtype", "override"), new CtrlStrategyValidator(), rows),
                messages(), messages("error: “控制策略”不可修改。"));
    }

    @Test
    void nameClashesWithStoredRowsButNotOwnCopyOrOtherTeams() {
        // Row 4 is stored with two teams, so a clash needs only one shared team id, here 601.
        store("hbpm_position", position(1L, "P001", "name", "Engineer", "orgteam", teams(500L)),
                position(4L, "P004", "name", "Manager", "orgteam", teams(600L, 601L)));
        // Row 1 matches only its own stored copy and passes, row 2 repeats the name in another
        // team, and row 3 clashes with stored row 4 through team 601.
        assertMessages(run("save", OperateOption.create(), new NameValidator("name", "orgteam"),
                        position(1L, "P001", "name", "Engineer", "orgteam", teams(500L)),
                        position(2L, "P002", "name", "Engineer", "orgteam", teams(501L)),
                        position(3L, "P003", "name", "Manager", "orgteam", teams(601L))),
                messages(), messages(), messages("error: “创建组织”“所属组织团队”“名称” 的组合值重复，请至少修改一项。"));
    }

    @Test
    void disableWaitsOnSubPositionsInBatch() {
        DynamicObject parentInBatch = position(1L, "P001");
        DynamicObject subInBatch = position(2L, "P002", "parent", parentInBatch);
        DynamicObject parentOfOutside = position(3L, "P003");
        DynamicObject parentOfWaiting = position(5L, "P005");
        // P002 is in the batch with its parent, P004 stays outside the batch, and P006 has
        // datastatus "0".
        store("hbpm_position", parentInBatch, subInBatch, parentOfOutside, position(4L, "P004", "parent", parentOfOutside),
                parentOfWaiting, position(6L, "P006", "parent", parentOfWaiting, "datastatus", "0"));
        // P001 passes because its sub is disabled in the same batch, P003 fails on P004 outside
        // the batch, P005 passes because its only sub has datastatus "0", and P007, with enable
        // "0", fails.
        assertMessages(run("disable", OperateOption.create(), new PositionDisableValidator(),
                        parentInBatch, subInBatch, parentOfOutside, parentOfWaiting, position(7L, "P007", "enable", "0")),
                messages(), messages(), messages("fatal: 禁用失败，岗位有已启用的下级岗位。"), messages(),
                messages("fatal: 只有已启用状态的岗位才能禁用。"));
    }

    @Test
    void retryChecksParentAndAdminOrgAndSavesReason() {
        // Row 10 is in the batch and is also row 1's parent, so row 1 is expected to pass the
        // parent check.
        DynamicObject waitingParent = position(10L, "P010", "datastatus", "0", "bsed", date("2023-01-01"));
        // Only rows 4 to 6 are stored, so only their failreason can be read back afterwards.
        store("hbpm_position", position(4L, "P004", "datastatus", "0"), position(5L, "P005", "datastatus", "0"),
                position(6L, "P006", "datastatus", "0"));
        // Row 3's bsed is one day from now, so it fails on the date. Row 4's parent 11 is outside
        // the batch and has datastatus "0". Rows 5 and 6 fail on a disabled admin org and a
        // missing one.
        assertMessages(run("retry", OperateOption.create(), new PositionFutureEffectValidator(),
                        position(1L, "P001", "datastatus", "0", "parent", row("hbpm_position", 10L, "enable", "1", "datastatus", "0")),
                        waitingParent,
                        position(3L, "P003", "datastatus", "0", "bsed", HRDateTimeUtils.addDay(new Date(), 1L)),
                        position(4L, "P004", "datastatus", "0", "parent", row("hbpm_position", 11L, "enable", "1", "datastatus", "0")),
                        position(5L, "P005", "datastatus", "0", "adminorg", DISABLED_ADMIN_ORG),
                        position(6L, "P006", "datastatus", "0", "adminorg", null)),
                messages(), messages(), messages("error: 生效日期晚于当前日期，不能重试。"), messages("error: 上级岗位未生效。"),
                messages("error: 行政组织已禁用。"), messages("error: 行政组织数据不存在。"));
        // Reads the three rejected rows back to check that each rejection also saved its text as
        // failreason.
        DynamicObject[] stored = new HRBaseServiceHelper("hbpm_position").query("id,failreason",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(4L, 5L, 6L))});
        // Compares by position, as 4, 5, 6, so it relies on the query giving the rows in that
        // order.
        assertEquals(Arrays.asList("上级岗位未生效。", "行政组织已禁用。", "行政组织数据不存在。"),
                Arrays.asList(stored[0].getString("failreason"), stored[1].getString("failreason"), stored[2].getString("failreason")));
    }

    @Test
    void positionInitChecksVersionsDatesAndCycles() {
        // Rows that share a number are versions of one position. The second I001 version differs
        // in admin org and the second I002 version in establishment date, and each is flagged.
        // I003's only version is expected to start before its establishment date. C001's later
        // version points to C002, whose parent is C001, and only that version is flagged. D001 and
        // D002 point at each other, and both are flagged.
        assertMessages(runOperation("hbpm_positioninit", "save", OperateOption.create(), Arrays.asList(new PositionInitValidator()),
                        positionRow("hbpm_positioninit", 1L, "I001", "bsed", date("2021-01-01")),
                        positionRow("hbpm_positioninit", 2L, "I001", "adminorg", DISABLED_ADMIN_ORG),
                        positionRow("hbpm_positioninit", 3L, "I002", "bsed", date("2021-01-01")),
                        positionRow("hbpm_positioninit", 4L, "I002", "establishmentdate", date("2020-01-01")),
                        positionRow("hbpm_positioninit", 5L, "I003", "bsed", date("2020-06-01")),
                        positionRow("hbpm_positioninit", 6L, "C001", "bsed", date("2021-01-01")),
                        positionRow("hbpm_positioninit", 7L, "C001", "bsed", date("2023-01-01"), "parent", row("hbpm_position", 8L, "number", "C002")),
                        positionRow("hbpm_positioninit", 8L, "C002", "parent", row("hbpm_position", 6L, "number", "C001")),
                        positionRow("hbpm_positioninit", 9L, "D001", "parent", row("hbpm_position", 10L, "number", "D002")),
                        positionRow("hbpm_positioninit", 10L, "D002", "parent", row("hbpm_position", 9L, "number", "D001"))),
                messages(), messages("error: 同一岗位不同版本的“行政组织”必须相同"),
                messages(), messages("error: 同一岗位不同版本的“设立日期”必须相同"),
                messages("error: 最早生效日期不能早于该岗位的设立日期2021-01-01"),
                messages(), messages("error: 上级岗位形成的汇报关系成环"), messages(),
                messages("error: 上级岗位形成的汇报关系成环"), messages("error: 上级岗位形成的汇报关系成环"));
    }

    @Test
    void hisInitGeneralMessageGoesToEveryRow() {
        // Row 2 has an empty number, so the history service stops at grouping and returns one
        // general message. It is expected as fatal on all three rows, the valid ones included.
        assertMessages(run("hisinit", OperateOption.create(), new PositionHisInitValidator(true),
                        position(1L, "H001"), position(2L, ""), position(3L, "H003")),
                messages("fatal: 分组字段“number”的值不能为空。"), messages("fatal: 分组字段“number”的值不能为空。"),
                messages("fatal: 分组字段“number”的值不能为空。"));
    }
}
