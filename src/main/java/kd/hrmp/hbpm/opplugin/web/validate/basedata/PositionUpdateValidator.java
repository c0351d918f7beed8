/*
 * Checks updates to existing positions. It loads the stored positions whose numbers match the
 * batch and keys them by number. For each submitted position it checks the parent and bsed against
 * the stored row. It then checks admin org change, empty position type and establishment date
 * change through PositionValidatorServiceHelper, which returns a message or an empty string. Any
 * non-empty message becomes a fatal error. If no stored position matches any number, the whole
 * validation returns without checks.
 */
package kd.hrmp.hbpm.opplugin.web.validate.basedata;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * 岗位更新校验
 *
 */
public class PositionUpdateValidator extends HRDataBaseValidator{
    public PositionValidatorServiceHelper positionValidatorServiceHelper;

    public PositionUpdateValidator(){
        positionValidatorServiceHelper = new PositionValidatorServiceHelper();
    }
    @Override
    public void validate(){
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if(ArrayUtils.isEmpty(dataEntities)){
            return;
        }
        // Sized to the batch; repeated numbers collapse into one entry.
        Set<String> numbers = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Arrays.stream(dataEntities).forEach(data -> numbers.add(data.getDataEntity().getString("number")));
        DynamicObject[] positionInfo = PositionQueryRepository.getInstance().queryPositionByNumbers(numbers);
        if(PositionUtils.isArrayEmpty(positionInfo)){
            return;
        }
        // Collectors.toMap throws if the query returns two stored rows with the same number.
        Map<String, DynamicObject> oldPositionMap = Arrays.stream(positionInfo).collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject position = dataEntity.getDataEntity();
            // 上级岗位和生效日期的校验
            this.validateParentIsModifier(position, oldPositionMap, dataEntity);

            // 校验变更的基础信息
            this.validateBaseInfoIsModifier(position,oldPositionMap, dataEntity);

        }
    }


    /**
     * 上级岗位和上级岗位生效日期的校验
     */
    private void validateParentIsModifier(DynamicObject position, Map<String, DynamicObject> oldPositionMap, ExtendedDataEntity data){

        String msg;
        // 上级岗位校验
        DynamicObject oldPositionBillFromDB = oldPositionMap.get(position.getString("number"));
        // A position with no stored row skips the parent and first-bsed checks.
        // validateBaseInfoIsModifier still runs for it with the same map.
        if(oldPositionBillFromDB == null){
            return;
        }

        Date bsedFromDB = oldPositionBillFromDB.getDate("bsed");
        // The parent change is validated only when the new bsed is earlier than the stored bsed D.
        // In that case the new and stored parent ids are passed with D. A new bsed on or after D
        // skips this check.
        if (position.getDate("bsed").before(bsedFromDB)) {
            msg = this.positionValidatorServiceHelper.validateParentIsModifier(position.getLong("parent.id"), oldPositionBillFromDB.getLong("parent.id"), bsedFromDB);
            if (StringUtils.isNotEmpty(msg)) {
                this.addFatalErrorMessage(data, msg);
            }
        }

        // Runs for every stored position, whether or not bsed moved earlier.
        Date firstBsed = oldPositionBillFromDB.getDate("firstbsed");
        msg = this.positionValidatorServiceHelper.validateFirstBsed(position.getDate("bsed"),firstBsed);
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
    }

    /**
     * 校验变更信息
     */
    private void validateBaseInfoIsModifier(DynamicObject position, Map<String, DynamicObject> oldPositionMap, ExtendedDataEntity data){
        // These helpers get the whole map and look up the stored position themselves.
        String msg = this.positionValidatorServiceHelper.validateAdminOrgIsChange(position,oldPositionMap);
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }

        msg = this.positionValidatorServiceHelper.validatePositionTypeIsEmpty(position);
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
        msg = this.positionValidatorServiceHelper.validateEstabDateIsChange(position,oldPositionMap);
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }

    }
}
