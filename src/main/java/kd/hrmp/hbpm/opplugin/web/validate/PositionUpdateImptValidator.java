/*
 * Checks imported updates to existing positions, extending the shared import validator with two
 * hooks. validateOther runs per row and requires both the position and its parent to have finished
 * initialisation. validatePostProcessor runs once per batch. It loads the stored positions
 * matching the imported numbers and fetches permission data for the current user once. Each row is
 * then checked for operation-org permission, an unchanged admin org, admin-org management
 * permission and a non-empty position type. Every failure is added as a fatal error through
 * positionValidatorServiceHelper's messages.
 */
package kd.hrmp.hbpm.opplugin.web.validate;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionPermissionUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * <p>
 * Description:修改岗位的导入操作校验器<br>
 */
public class PositionUpdateImptValidator extends PositionImptValidator {

    /**
     * Both checks delegate to positionValidatorServiceHelper, and any non-empty message becomes a
     * fatal error on the row.
     */
    @Override
    protected void validateOther(DynamicObject position, ExtendedDataEntity data) {
        // 修改岗位的上级必须完成定岗初始化
        validateParentIsComplete(position, data);

        // 校验岗位是否完成定岗初始化
        validateIsInitComplete(position, data);
    }

    private void validateParentIsComplete(DynamicObject position, ExtendedDataEntity data) {
        DynamicObject parent = position.getDynamicObject("parent");
        // A position without a parent has nothing to check here.
        if (HRObjectUtils.isEmpty(parent)) {
            return;
        }
        String errorMessage = positionValidatorServiceHelper.validateParentIsComplete(parent);
        if (StringUtils.isNotEmpty(errorMessage)) {
            addFatalErrorMessage(data, errorMessage);
        }
    }

    private void validateIsInitComplete(DynamicObject position, ExtendedDataEntity data) {
        if (HRObjectUtils.isEmpty(position)) {
            return;
        }
        String errorMessage = positionValidatorServiceHelper.validateIsInitComplete(position);
        if (StringUtils.isNotEmpty(errorMessage)) {
            addFatalErrorMessage(data, errorMessage);
        }

    }

    /**
     * 校验数据合法性与完整性
     *
     * @param dataEntities 单据数据
     */
    @Override
    protected void validatePostProcessor(ExtendedDataEntity[] dataEntities) {

        // Gathers the batch's numbers so the stored positions can be fetched in one query.
        Set<String> numbers = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Arrays.stream(dataEntities).forEach(dataEntity -> numbers.add(dataEntity.getDataEntity().getString("number")));
        DynamicObject[] positionInfo = PositionQueryRepository.getInstance().queryPositionByNumbers(numbers);
        // If none of the numbers is stored, the method returns before any row is checked, so the
        // permission, admin-org and type checks are skipped for the whole batch.
        if (PositionUtils.isArrayEmpty(positionInfo)) {
            return;
        }

        // Both permission results are fetched once and reused for every row.
        AuthorizedOrgResult hasPermAdminOrg = PositionPermissionUtil.getHasPermAdminOrg(RequestContext.get().getCurrUserId());
        // Maps each stored number to its full stored row, which validateAdminOrgIsChange compares
        // with the imported row; Collectors.toMap throws IllegalStateException if the query
        // returns one number twice.
        Map<String, DynamicObject> oldPositionMap = Arrays.stream(positionInfo)
                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));

        HasPermOrgResult posHasPermOrg = PositionPermissionUtil.getPosHasPermOrg();

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject position = data.getDataEntity();

            // 校验有没有岗位操作组织权限
            validateOrgHasPerm(position, data, posHasPermOrg);

            // 更新岗位的时候不允许修改行政组织
            String msg;
            // msg is reused for the type check below; each message is added as soon as it is
            // found, so one row can receive several fatal errors.
            msg = positionValidatorServiceHelper.validateAdminOrgIsChange(position, oldPositionMap);
            if (StringUtils.isNotEmpty(msg)) {
                addFatalErrorMessage(data, msg);
            }
            // 校验有没有管理行政组织权限
            String adminOrgHasPermMsg = positionValidatorServiceHelper
                    .validateAdminOrgHasPerm(position.getDynamicObject("adminorg"), hasPermAdminOrg);
            if (StringUtils.isNotEmpty(adminOrgHasPermMsg)) {
                addFatalErrorMessage(data, adminOrgHasPermMsg);
            }


            //判断岗位分类是否为空
            msg = positionValidatorServiceHelper.validatePositionTypeIsEmpty(position);

            if (StringUtils.isNotEmpty(msg)) {
                addFatalErrorMessage(data, msg);
            }

        }
    }

    /**
     * 校验有没有岗位操作组织权限
     *
     * @param position      岗位
     * @param data          岗位数据
     * @param posHasPermOrg 多组织有权限的组织包
     */
    private void validateOrgHasPerm(DynamicObject position, ExtendedDataEntity data, HasPermOrgResult posHasPermOrg) {
        DynamicObject adminOrg = position.getDynamicObject("adminorg");
        if (HRObjectUtils.isEmpty(adminOrg)) {
            return;
        }
        // Permission is checked on the org that the admin org belongs to; rows without an admin
        // org skip this check.
        String msg = positionValidatorServiceHelper.validateOrgHasPerm(adminOrg.getDynamicObject("org"), posHasPermOrg);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }
}
