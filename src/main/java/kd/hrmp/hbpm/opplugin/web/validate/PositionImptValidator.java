/*
 * The shared import validator: runs validateOther for every row, then validatePostProcessor once
 * for the whole batch.
 */
package kd.hrmp.hbpm.opplugin.web.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionValidatorServiceHelper;

/**
 * 岗位导入操作校验器
 */
public abstract class PositionImptValidator extends HRDataBaseValidator {

    /**
     * Public so subclasses share one helper instance per validator.
     */
    public PositionValidatorServiceHelper positionValidatorServiceHelper;

    public PositionImptValidator() {
        this.positionValidatorServiceHelper = new PositionValidatorServiceHelper();
    }

    /**
     * All per-row checks finish before the batch-wide step, so validatePostProcessor sees every
     * row only after validateOther has run on each one.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateOther(dataEntity.getDataEntity(), dataEntity);
        }
        validatePostProcessor(dataEntities);
    }

    /**
     * Called once per row with both the row and its wrapper, so a subclass can read fields from
     * the first and record messages against the second.
     */
    protected abstract void validateOther(DynamicObject position, ExtendedDataEntity data);

    /**
     * Called once per validate with the whole batch, even when the batch is empty.
     */
    protected abstract void validatePostProcessor(ExtendedDataEntity[] dataEntities);
}
