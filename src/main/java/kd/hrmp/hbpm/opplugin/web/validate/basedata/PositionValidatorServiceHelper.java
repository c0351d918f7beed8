/*
 * The single-rule checks shared by the position validators. Every validate* method returns an
 * empty string when the rule holds and a localised message otherwise; a null argument that a rule
 * needs makes it hold. Dates are compared by day.
 */
package kd.hrmp.hbpm.opplugin.web.validate.basedata;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 岗位校验服务
 */
public class PositionValidatorServiceHelper {

    /**
     * 系统参数 hbpm.position.validate.skip 中（逗号分隔）列出的校验跳过
     */
    public boolean isSkip(String validateName) {
        // The property is read on every call, so setting or clearing it takes effect at once;
        // entries are trimmed and compared exactly and case-sensitively, e.g. "validateOrgNotNull,
        // validateAdminOrgAbility" skips validateAdminOrgAbility despite the space.
        return Arrays.stream(System.getProperty("hbpm.position.validate.skip", "").split(","))
                .anyMatch(name -> name.trim().equals(validateName));
    }

    /**
     * 生效日期不能晚于指定日期
     */
    public String validateBSedLessAssignDate(Date bsed, Date assignDate) {
        // Passes on the same day or earlier; e.g. bsed 2022-01-02 against 2022-01-01 fails, and
        // the message names 2022-01-01.
        if (!HRDateTimeUtils.dayAfter(bsed, assignDate)) {
            return "";
        }
        return String.format(ResManager.loadKDString("生效日期不能晚于%s。", "PositionValidatorServiceHelper_1", "hrmp-hbpm-opplugin"),
                HRDateTimeUtils.formatDate(assignDate));
    }

    /**
     * 生效日期不能早于行政组织的成立日期
     */
    public String validateBSedAndAdminOrgEstablishmentDate(Date bsed, DynamicObject adminOrg) {
        // A missing admin org passes; otherwise bsed is compared with the org's establishmentdate,
        // e.g. 2019-12-31 against 2020-01-01 fails.
        return adminOrg == null ? "" : bsedBefore(bsed, adminOrg.getDate("establishmentdate"),
                ResManager.loadKDString("生效日期不能早于行政组织的成立日期%s。", "PositionValidatorServiceHelper_2", "hrmp-hbpm-opplugin"));
    }

    /**
     * 生效日期不能早于岗位的设立日期
     */
    public String validateBSedAndEstablishmentDate(Date bsed, Date establishmentDate) {
        // Compared by day, so an establishment date one hour after bsed's midnight on the same day
        // still passes.
        return bsedBefore(bsed, establishmentDate,
                ResManager.loadKDString("生效日期不能早于岗位的设立日期%s。", "PositionValidatorServiceHelper_3", "hrmp-hbpm-opplugin"));
    }

    /**
     * 生效日期不能早于上级岗位的最早生效日期
     */
    public String validateEstablishLessParentFirstBsed(Date bsed, DynamicObject parent) {
        // A missing parent passes; otherwise the limit is the parent's firstbsed, e.g. 2021-01-01
        // for a default position.
        return parent == null ? "" : bsedBefore(bsed, parent.getDate("firstbsed"),
                ResManager.loadKDString("生效日期不能早于上级岗位的最早生效日期%s。", "PositionValidatorServiceHelper_4", "hrmp-hbpm-opplugin"));
    }

    /**
     * 所在城市必须属于所选国家地区
     */
    public String validateCountryAndCity(DynamicObject countryRegion, DynamicObject city) {
        // Fails only when both are present and the city's country id differs from the country's
        // id, e.g. USA with SHANGHAI.
        if (countryRegion == null || city == null || city.getLong("country.id") == countryRegion.getLong("id")) {
            return "";
        }
        return ResManager.loadKDString("所在城市必须是国家地区下的所在城市。", "PositionValidatorServiceHelper_5", "hrmp-hbpm-opplugin");
    }

    public String validateOrgNotNull(DynamicObject org) {
        // An org with id 0 counts as empty, just as a null org does.
        if (org != null && org.getLong("id") != 0L) {
            return "";
        }
        return ResManager.loadKDString("“组织”不能为空。", "PositionValidatorServiceHelper_6", "hrmp-hbpm-opplugin");
    }

    public String validateAdminOrgEnable(DynamicObject adminOrg) {
        // Only "1" counts as enabled, so "0" or any other enable value fails, while a missing
        // admin org passes.
        if (adminOrg == null || "1".equals(adminOrg.getString("enable"))) {
            return "";
        }
        return ResManager.loadKDString("行政组织已禁用。", "PositionValidatorServiceHelper_7", "hrmp-hbpm-opplugin");
    }

    /**
     * 生效日期早于已存生效日期时，上级岗位不可修改
     */
    public String validateParentIsModifier(long parentId, long oldParentId, Date bsed) {
        // Only the two ids are compared; bsed appears only in the message, so any condition on the
        // date lies with the caller.
        if (parentId == oldParentId) {
            return "";
        }
        return String.format(ResManager.loadKDString("生效日期早于%s时，不能修改上级岗位。", "PositionValidatorServiceHelper_8", "hrmp-hbpm-opplugin"),
                HRDateTimeUtils.formatDate(bsed));
    }

    /**
     * 生效日期不能早于最早生效日期
     */
    public String validateFirstBsed(Date bsed, Date firstBsed) {
        // The same day passes, e.g. 2021-01-01 against 2021-01-01, while 2020-12-31 fails.
        return bsedBefore(bsed, firstBsed,
                ResManager.loadKDString("生效日期不能早于最早生效日期%s。", "PositionValidatorServiceHelper_9", "hrmp-hbpm-opplugin"));
    }

    public String validateAdminOrgIsChange(DynamicObject position, Map<String, DynamicObject> oldPositionMap) {
        // The stored row is matched by number, not id, so a position whose number is absent from
        // the map passes.
        DynamicObject oldPosition = oldPositionMap.get(position.getString("number"));
        if (oldPosition == null || position.getLong("adminorg.id") == oldPosition.getLong("adminorg.id")) {
            return "";
        }
        return ResManager.loadKDString("不能修改“行政组织”。", "PositionValidatorServiceHelper_10", "hrmp-hbpm-opplugin");
    }

    public String validatePositionTypeIsEmpty(DynamicObject position) {
        // A null position passes; only a missing positiontype fails.
        if (position == null || position.getDynamicObject("positiontype") != null) {
            return "";
        }
        return ResManager.loadKDString("“岗位类型”不能为空。", "PositionValidatorServiceHelper_11", "hrmp-hbpm-opplugin");
    }

    public String validateEstabDateIsChange(DynamicObject position, Map<String, DynamicObject> oldPositionMap) {
        DynamicObject oldPosition = oldPositionMap.get(position.getString("number"));
        if (oldPosition == null) {
            return "";
        }
        Date establishmentDate = position.getDate("establishmentdate");
        Date oldEstablishmentDate = oldPosition.getDate("establishmentdate");
        // Fails only when the two days differ in either direction, e.g. 2021-01-02 against a
        // stored 2021-01-01; a later time on the same day counts as unchanged.
        if (!HRDateTimeUtils.dayAfter(establishmentDate, oldEstablishmentDate) && !HRDateTimeUtils.dayAfter(oldEstablishmentDate, establishmentDate)) {
            return "";
        }
        return ResManager.loadKDString("不能修改“设立日期”。", "PositionValidatorServiceHelper_12", "hrmp-hbpm-opplugin");
    }

    public String validateIsInitComplete(DynamicObject position) {
        // Only "1" counts as complete, so "0" and null both fail.
        if (position == null || "1".equals(position.getString("initstatus"))) {
            return "";
        }
        return ResManager.loadKDString("岗位未完成定岗初始化。", "PositionValidatorServiceHelper_13", "hrmp-hbpm-opplugin");
    }

    public String validateParentIsComplete(DynamicObject parent) {
        // The same test as validateIsInitComplete, applied to the parent; a parent with a null
        // initstatus fails.
        if (parent == null || "1".equals(parent.getString("initstatus"))) {
            return "";
        }
        return ResManager.loadKDString("上级岗位未完成定岗初始化。", "PositionValidatorServiceHelper_14", "hrmp-hbpm-opplugin");
    }

    public String validateAdminOrgHasPerm(DynamicObject adminOrg, AuthorizedOrgResult hasPermAdminOrg) {
        // The all-organisations flag short-circuits the check; otherwise the admin org's id must
        // be in the list, e.g. 200 with a grant of [200] passes and 201 fails.
        if (adminOrg == null || hasPermAdminOrg.isHasAllOrgPerm() || hasPermAdminOrg.getHasPermOrgs().contains(adminOrg.getLong("id"))) {
            return "";
        }
        return ResManager.loadKDString("无该行政组织的管理权限。", "PositionValidatorServiceHelper_15", "hrmp-hbpm-opplugin");
    }

    public String validateOrgHasPerm(DynamicObject org, HasPermOrgResult hasPermOrg) {
        // The same test as validateAdminOrgHasPerm, against the org's id and HasPermOrgResult's
        // flag.
        if (org == null || hasPermOrg.hasAllOrgPerm() || hasPermOrg.getHasPermOrgs().contains(org.getLong("id"))) {
            return "";
        }
        return ResManager.loadKDString("无该组织的岗位操作权限。", "PositionValidatorServiceHelper_16", "hrmp-hbpm-opplugin");
    }

    /**
     * The message, naming the limit, when bsed's day is earlier than the limit's
     */
    private String bsedBefore(Date bsed, Date limit, String message) {
        // Reads "limit's day after bsed's day", so the same day passes, and the message is filled
        // with the limit, not with bsed.
        return HRDateTimeUtils.dayAfter(limit, bsed) ? String.format(message, HRDateTimeUtils.formatDate(limit)) : "";
    }
}
