/*
 * Runs each position validator on a two- or three-row batch and compares the messages each row
 * gets, in row order, with the expected lists. Rows come from the example's defaults, which
 * satisfy every rule, so each failing row changes only the fields its rule reads. Tests that need
 * stored data call store first.
 */
package kd.hrmp.hbpm.opplugin;

import static host.PositionOperationsExample.date;
import static host.PositionOperationsExample.position;
import static host.PositionOperationsExample.positionRow;
import static host.PositionOperationsExample.row;
import static host.PositionOperationsExample.runOperation;
import static host.PositionOperationsExample.teams;
import static host.PositionOperationsExample.option;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionDisableValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionFutureEffectValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisInitValidator;
import kd.hrmp.hbpm.opplugin.web.validate.PositionInitValidator;
import kd.hrmp.hbpm.opplugin.web.validate.PositionUpdateImptValidator;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.CtrlStrategyValidator;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.NameValidator;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionBaseValidator;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionUpdateValidator;

/**
 * One test a job: each validator run the way the host runs it, on a row that passes and one that
 * fails.
 */
class PositionOperationsTest extends ValidatorTestBase {

    @Test
    void saveChecksBsedAgainstAdminOrgEstablishment() {
        // P001 keeps the defaults; P002's bsed 2019-06-01 passes its own lowered establishment
        // date but falls before ADMIN_ORG's 2020-01-01.
        assertMessages(run("save", OperateOption.create(), new PositionBaseValidator(),
                        position(1L, "P001"), position(2L, "P002", "bsed", date("2019-06-01"), "establishmentdate", date("2019-01-01"))),
                messages(), messages("fatal: 生效日期不能早于行政组织的成立日期2020-01-01。"));
    }

    @Test
    void changeChecksStoredFirstBsed() {
        // Both rows are stored with firstbsed 2021-01-01 before the change runs against them.
        store("hbpm_position", position(1L, "P001"), position(2L, "P002"));
        // P001's 2022-06-01 stays after the stored firstbsed, while P002's 2020-06-01 falls before
        // it and gets the message.
        assertMessages(run("change", OperateOption.create(), new PositionUpdateValidator(),
                        position(1L, "P001", "bsed", date("2022-06-01")), position(2L, "P002", "bsed", date("2020-06-01"))),
                messages(), messages("fatal: 生效日期不能早于最早生效日期2021-01-01。"));
    }

    @Test
    void importUpdateChecksInitStatusAndPositionType() {
        store("hbpm_position", position(1L, "P001"), position(2L, "P002"));
        // The failing row breaks two rules, and both messages are expected in the order given.
        assertMessages(run("save", option("importtype", "override"), new PositionUpdateImptValidator(),
                        position(1L, "P001"), position(2L, "P002", "initstatus", "0", "positiontype", null)),
                messages(), messages("fatal: 岗位未完成定岗初始化。", "fatal: “岗位类型”不能为空。"));
    }

    @Test
    void saveRefusesNameClashInsideBatch() {
        // Only the second row is reported, although its team list (500, 501) is not identical to
        // the first row's (500).
        assertMessages(run("save", OperateOption.create(), new NameValidator("name", "orgteam"),
                        position(1L, "P001", "name", "Engineer", "orgteam", teams(500L)),
                        position(2L, "P002", "name", "Engineer", "orgteam", teams(500L, 501L))),
                messages(), messages("error: “创建组织”“所属组织团队”“名称” 的组合值重复，请至少修改一项。"));
    }

    @Test
    void importSaveKeepsCtrlStrategy() {
        store("hbpm_position", position(1L, "P001"), position(2L, "P002"));
        // Stored P002 has control strategy "1", so importing "2" is refused, while unchanged P001
        // passes.
        assertMessages(run("save", option("importtype", "override"), new CtrlStrategyValidator(),
                        position(1L, "P001"), position(2L, "P002", "ctrlstrategy", "2")),
                messages(), messages("error: “控制策略”不可修改。"));
    }

    @Test
    void disableRefusesPositionWithPerson() {
        // Only P002 has a person on it, so P001 passes.
        store("hbpm_positionuser", row("hbpm_positionuser", 1L, "position", position(2L, "P002"), "user", row("bos_user", 9001L)));
        assertMessages(run("disable", OperateOption.create(), new PositionDisableValidator(), position(1L, "P001"), position(2L, "P002")),
                messages(), messages("fatal: 岗位有在职人员，不允许禁用。"));
    }

    @Test
    void retryAndRevokeOnlyTakeWaitingVersions() {
        // In both runs the waiting row (datastatus "0") passes and the default effective row
        // fails, each with its own operation's message.
        assertMessages(run("retry", OperateOption.create(), new PositionFutureEffectValidator(),
                        position(1L, "P001", "datastatus", "0"), position(2L, "P002")),
                messages(), messages("error: 只能重试待生效数据。"));
        assertMessages(run("revoke", OperateOption.create(), new PositionFutureEffectValidator(),
                        position(1L, "P001", "datastatus", "0"), position(2L, "P002")),
                messages(), messages("error: 只能撤销待生效数据。"));
    }

    @Test
    void hisInitRefusesRepeatedBsedInBothModes() {
        // The same batch and expectations run for both flag values.
        for (boolean onlyCheckVersion : new boolean[]{false, true}) {
            // H001 alone passes, while both H002 rows share the default bsed 2022-01-01 and each
            // gets the message.
            assertMessages(run("hisinit", OperateOption.create(), new PositionHisInitValidator(onlyCheckVersion),
                            position(1L, "H001"), position(2L, "H002"), position(3L, "H002")),
                    messages(), messages("fatal: 同一业务对象的版本生效日期2022-01-01重复。"),
                    messages("fatal: 同一业务对象的版本生效日期2022-01-01重复。"));
        }
    }

    @Test
    void positionInitRefusesStoredNumber() {
        store("hbpm_positioninit", row("hbpm_positioninit", 1L, "number", "INIT-001"));
        // runOperation is called directly with the hbpm_positioninit entity; the two I001 rows
        // differ in bsed and pass, while the reused INIT-001 fails.
        assertMessages(runOperation("hbpm_positioninit", "save", OperateOption.create(), Arrays.asList(new PositionInitValidator()),
                        positionRow("hbpm_positioninit", 1L, "I001", "bsed", date("2021-01-01")),
                        positionRow("hbpm_positioninit", 2L, "I001"),
                        positionRow("hbpm_positioninit", 3L, "INIT-001")),
                messages(), messages(), messages("error: 岗位编码已经存在"));
    }
}
