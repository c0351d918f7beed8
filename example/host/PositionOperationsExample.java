/*
 * The host's part: fills the stand-in store, sets the current user and its permissions, runs each
 * position operation's validators on a batch of rows, as the platform's forms and imports hand
 * them, and prints each row's messages.
 */
package host;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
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
 * The constants are shared fixtures that the tests import statically, so changing an id, flag or
 * date here changes their expected messages; for example, ADMIN_ORG's establishment date
 * 2020-01-01 is the date named in the admin-org establishment message.
 */
public class PositionOperationsExample {
    /**
     * Set as the request's current user and given both grants in main, so every permission lookup
     * in the runs resolves to this id.
     */
    public static final long USER_ID = 1001L;
    /**
     * Id 100 is the only organisation granted for hbpm_position, and every default position uses
     * it as org and createorg, so those rows pass the org permission rule.
     */
    public static final DynamicObject ORG = row("bos_org", 100L);
    /**
     * Id 101 is never granted; it is reached only as the org of DISABLED_ADMIN_ORG.
     */
    public static final DynamicObject OTHER_ORG = row("bos_org", 101L);
    public static final DynamicObject CHINA = row("bd_country", 1L);
    public static final DynamicObject USA = row("bd_country", 2L);
    /**
     * The city's country field points at CHINA, so the default country and city pair agrees;
     * pairing USA with this city breaks validateCountryAndCity.
     */
    public static final DynamicObject SHANGHAI = row("bd_admindivision", 11L, "country", CHINA);
    /**
     * Enabled ("1") and established 2020-01-01, which is earlier than every default position date;
     * its id 200 is the only admin org granted, so default rows pass the admin-org rules.
     */
    public static final DynamicObject ADMIN_ORG = row("haos_adminorgdetail", 200L, "enable", "1", "datastatus", "1",
            "establishmentdate", date("2020-01-01"), "org", ORG);
    /**
     * Breaks two rules at once: enable is "0", so validateAdminOrgEnable fails, and id 201 is not
     * granted, so validateAdminOrgHasPerm fails.
     */
    public static final DynamicObject DISABLED_ADMIN_ORG = row("haos_adminorgdetail", 201L, "enable", "0", "datastatus", "1",
            "establishmentdate", date("2020-01-01"), "org", OTHER_ORG);
    /**
     * Filled into every default position, so validatePositionTypeIsEmpty fails only where a row
     * sets positiontype to null.
     */
    public static final DynamicObject POSITION_TYPE = row("hbpm_positiontype", 1L);

    public static void main(String[] args) {
        // The current user may operate positions in ORG and manage ADMIN_ORG only.
        RequestContext.get().setCurrUserId(USER_ID);
        // The first constructor argument is the all-organisations flag, as the helper test's true
        // case with an empty list shows; false means only the listed ids pass.
        PermissionService.grant(USER_ID, "hbpm_position", new HasPermOrgResult(false, Arrays.asList(ORG.getLong("id"))));
        // This is the grant that PositionPermissionUtil.getHasPermAdminOrg reads back for the
        // user.
        PermissionService.grant(USER_ID, "hbpm_adminorg", new HasPermOrgResult(false, Arrays.asList(ADMIN_ORG.getLong("id"))));

        // Stored positions: P001 with a person on it, P003 under P002, P004 to P006 waiting to take effect.
        DynamicObject engineer = position(1L, "P001", "name", "Engineer", "orgteam", teams(500L));
        // P002 becomes the parent of P003 and P004 and of P010 in the save run, so it matters to
        // the disable and change runs.
        DynamicObject manager = position(2L, "P002", "name", "Manager");
        DynamicObject assistant = position(3L, "P003", "name", "Assistant", "parent", manager);
        // Waiting ("0") with a bsed already in the past, and also a child of P002, though not in
        // the enabled-and-effective state.
        DynamicObject waiting = position(4L, "P004", "datastatus", "0", "bsed", date("2024-01-01"), "parent", manager);
        // Waiting, with a bsed thirty days after the run, so its effective date has not arrived.
        DynamicObject future = position(5L, "P005", "datastatus", "0", "bsed", HRDateTimeUtils.addDay(new Date(), 30L));
        // Waiting, but its admin org is disabled and not granted.
        DynamicObject disabledOrg = position(6L, "P006", "datastatus", "0", "adminorg", DISABLED_ADMIN_ORG);
        // The rows are saved before any operation runs, so queries on hbpm_position, such as
        // PositionQueryRepository's lookups by number and by parent, find them.
        new HRBaseServiceHelper("hbpm_position").save(new DynamicObject[]{engineer, manager, assistant, waiting, future, disabledOrg});
        // Puts user 9001 on P001, so queryAllUsersByPosition yields {1=[9001]} for it and nothing
        // for the other positions.
        new HRBaseServiceHelper("hbpm_positionuser").save(new DynamicObject[]{
            row("hbpm_positionuser", 1L, "position", engineer, "user", row("bos_user", 9001L))});
        // A stored init number; the last hbpm_positioninit row reuses it.
        new HRBaseServiceHelper("hbpm_positioninit").save(new DynamicObject[]{row("hbpm_positioninit", 1L, "number", "INIT-001")});

        // P010 changes only its name and parent; P011 breaks several rules at once: USA with the
        // default SHANGHAI city, a disabled and ungranted admin org, and a name and team equal to
        // stored P001's.
        runAndPrint("hbpm_position", "save", OperateOption.create(),
                Arrays.asList(new PositionBaseValidator(), new NameValidator("name", "orgteam")),
                position(10L, "P010", "name", "Designer", "parent", manager),
                position(11L, "P011", "name", "Engineer", "orgteam", teams(500L), "bsed", HRDateTimeUtils.addDay(new Date(), 30L),
                        "countryregion", USA, "adminorg", DISABLED_ADMIN_ORG));
        // Both rows carry a migration flag; P012's bsed 2019-06-01 is after its own establishment
        // date but before ADMIN_ORG's 2020-01-01, and P013 also has no org.
        runAndPrint("hbpm_position", "save", option("dataFrom", "migration"), Arrays.asList(new PositionBaseValidator()),
                position(12L, "P012", "bsed", date("2019-06-01"), "establishmentdate", date("2019-01-01")),
                position(13L, "P013", "bsed", date("2019-06-01"), "org", null));
        // Override import: P001 matches its stored row, while P002 differs from stored P002 in
        // control strategy, admin org, init status and position type.
        runAndPrint("hbpm_position", "save", option("importtype", "override"),
                Arrays.asList(new CtrlStrategyValidator(), new PositionUpdateImptValidator()),
                position(1L, "P001"),
                position(2L, "P002", "ctrlstrategy", "2", "adminorg", DISABLED_ADMIN_ORG, "initstatus", "0", "positiontype", null));
        // The stored firstbsed of P001 and P003 is 2021-01-01, so P001's 2022-06-01 stays after it
        // and P003's 2020-06-01 falls before it.
        runAndPrint("hbpm_position", "change", OperateOption.create(), Arrays.asList(new PositionUpdateValidator()),
                position(1L, "P001", "bsed", date("2022-06-01")),
                position(3L, "P003", "bsed", date("2020-06-01"), "establishmentdate", date("2020-01-01")));
        // P002 has enabled children P003 and P004 (P004 waiting), P003 has none, and P001 has a
        // person on it.
        runAndPrint("hbpm_position", "disable", OperateOption.create(), Arrays.asList(new PositionDisableValidator()),
                manager, assistant, engineer);
        runAndPrint("hbpm_position", "retry", OperateOption.create(), Arrays.asList(new PositionFutureEffectValidator()),
                waiting, future, disabledOrg);
        // Prints whatever failreason the disabledOrg object holds after the retry run; the value
        // is read from this object, not queried again.
        System.out.println("  stored failreason of P006: " + disabledOrg.getString("failreason"));
        // P004 is waiting ("0") and P001 is effective ("1"), so the run pairs one waiting version
        // with one effective one.
        runAndPrint("hbpm_position", "revoke", OperateOption.create(), Arrays.asList(new PositionFutureEffectValidator()),
                waiting, engineer);
        // Both modes run on the same rows: H002 has two versions on different days (2021-01-01 and
        // the default 2022-01-01), while H003's two versions share the default 2022-01-01.
        runAndPrint("hbpm_position", "hisinit", OperateOption.create(),
                Arrays.asList(new PositionHisInitValidator(false), new PositionHisInitValidator(true)),
                position(20L, "H001"),
                position(21L, "H002", "bsed", date("2021-01-01")),
                position(22L, "H002", "ctrlstrategy", "2"),
                position(23L, "H003"),
                position(24L, "H003"));
        // I001 appears twice with different bsed, and INIT-001 repeats the number stored above.
        runAndPrint("hbpm_positioninit", "save", OperateOption.create(), Arrays.asList(new PositionInitValidator()),
                positionRow("hbpm_positioninit", 30L, "I001", "bsed", date("2021-01-01")),
                positionRow("hbpm_positioninit", 31L, "I001"),
                positionRow("hbpm_positioninit", 32L, "INIT-001", "bsed", date("2020-06-01")));
    }

    /**
     * The output is one header per operation, then one line per row that reads "passed" when the
     * row gathered no message and otherwise lists each message indented beneath it.
     */
    private static void runAndPrint(String entity, String operateKey, OperateOption option, List<AbstractValidator> validators,
            DynamicObject... rows) {
        System.out.println("== " + entity + " " + operateKey + " " + option.getVariables());
        List<List<String>> messages = runOperation(entity, operateKey, option, validators, rows);
        for (int i = 0; i < rows.length; i++) {
            // Rows are labelled by number and id together because a batch can repeat a number, as
            // H002 and I001 do.
            String row = "  " + rows[i].getString("number") + " (id " + rows[i].getLong("id") + ")";
            System.out.println(messages.get(i).isEmpty() ? row + " passed" : row + ":");
            messages.get(i).forEach(message -> System.out.println("    " + message));
        }
    }

    /**
     * Gives every validator the operation's rows, key and option, runs them in turn, and gives each
     * row's messages, in row order.
     */
    public static List<List<String>> runOperation(String entity, String operateKey, OperateOption option,
            List<AbstractValidator> validators, DynamicObject... rows) {
        // Each row is wrapped once, and the same array goes to every validator, so
        // getMessages(dataEntities[i]) finds the messages each validator recorded against that
        // object.
        ExtendedDataEntity[] dataEntities = Arrays.stream(rows).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        // One empty list per row keeps index i aligned with rows[i], so a row with no message
        // still has an entry.
        List<List<String>> messages = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            messages.add(new ArrayList<>());
        }
        // Validators run in list order and their messages are appended in that order; in the
        // hisinit run, for example, the false-mode messages come before the true-mode ones.
        for (AbstractValidator validator : validators) {
            // The context is set again before each validate, so each validator sees the same
            // entity, key, option and wrapped rows.
            validator.setValidateContext(entity, operateKey, option, dataEntities);
            validator.validate();
            for (int i = 0; i < dataEntities.length; i++) {
                messages.get(i).addAll(validator.getMessages(dataEntities[i]));
            }
        }
        return messages;
    }

    /**
     * A position row that keeps every rule, changed by the given field and value pairs.
     */
    public static DynamicObject position(long id, String number, Object... fieldValues) {
        return positionRow("hbpm_position", id, number, fieldValues);
    }

    public static DynamicObject positionRow(String entity, long id, String number, Object... fieldValues) {
        // The defaults satisfy every date rule in the helper: the admin org dates from 2020-01-01,
        // establishment and firstbsed from 2021-01-01, and bsed is 2022-01-01. They also hold a
        // city inside its country, a granted org and admin org, a position type, init status "1",
        // a boid equal to the id and a name equal to the number.
        DynamicObject position = row(entity, id, "boid", id, "number", number, "name", number, "enable", "1",
                "datastatus", "1", "bsed", date("2022-01-01"), "firstbsed", date("2021-01-01"),
                "establishmentdate", date("2021-01-01"), "org", ORG, "createorg", ORG, "adminorg", ADMIN_ORG,
                "countryregion", CHINA, "city", SHANGHAI, "positiontype", POSITION_TYPE, "ctrlstrategy", "1", "initstatus", "1");
        // Overrides are applied after the defaults, so they win, and passing null clears a field,
        // as with "positiontype", null.
        return set(position, fieldValues);
    }

    public static DynamicObject row(String entity, long id, Object... fieldValues) {
        // The id is set before the pairs, so an "id" pair would replace it.
        return set(set(new DynamicObject(new DynamicObjectType(entity)), "id", id), fieldValues);
    }

    /**
     * Each team entry wraps a haos_orgteam row under fbasedataid with the same id; no ids gives an
     * empty collection.
     */
    public static DynamicObjectCollection teams(long... teamIds) {
        DynamicObjectCollection teams = new DynamicObjectCollection();
        for (long teamId : teamIds) {
            teams.add(row("hbpm_position_orgteam", teamId, "fbasedataid", row("haos_orgteam", teamId)));
        }
        return teams;
    }

    /**
     * An option with one variable; runAndPrint prints it through getVariables in the header.
     */
    public static OperateOption option(String name, String value) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(name, value);
        return option;
    }

    /**
     * The checked ParseException is rethrown unchecked so that static field initialisers, such as
     * the admin-org constants, can call this method.
     */
    public static Date date(String text) {
        try {
            return HRDateTimeUtils.parseDate(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * Reads fieldValues as name and value pairs: an odd count throws
     * ArrayIndexOutOfBoundsException on the missing value, and a name that is not a String throws
     * ClassCastException.
     */
    private static DynamicObject set(DynamicObject row, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

}
