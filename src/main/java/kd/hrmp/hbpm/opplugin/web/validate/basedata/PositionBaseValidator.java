/*
 * Runs field-level checks on every position in the batch. These cover the effective date (bsed),
 * the country/region and city pair, a non-null org, and whether the admin org is enabled. Each
 * check hands its values to the PositionValidatorServiceHelper field, which returns an error
 * message or an empty string. A non-empty message is recorded as a fatal error on that entity.
 * Checks never stop early, so one position can collect several errors. When the option variable
 * dataFrom equals "migration", two of the bsed checks are skipped.
 */
package kd.hrmp.hbpm.opplugin.web.validate.basedata;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionBaseValidator extends HRDataBaseValidator{

    /**
     * Created once in the constructor and shared by every check of this instance.
     */
    public PositionValidatorServiceHelper positionValidatorServiceHelper;

    public PositionBaseValidator() {
        this.positionValidatorServiceHelper = new PositionValidatorServiceHelper();
    }

    @Override
    public void validate(){
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        OperateOption operateOption = this.getOption();
        if(ArrayUtils.isEmpty(dataEntities)){
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject position = dataEntity.getDataEntity();
            boolean isMigration = false;
            // The migration flag depends only on the operation option, so it is the same for every
            // entity in the batch.
            if(operateOption.containsVariable("dataFrom") && "migration".equals(operateOption.getVariableValue("dataFrom"))){
                isMigration = true;
            }
            // 生效日期与组织的成立日期的校验
            this.validateBSedAbility(position,dataEntity,isMigration);

            // 国家行政区划、城市的校验
            this.validateCountryAndCity(position,dataEntity);

            // 组织是否为空
            this.validateOrgNotNull(position,dataEntity);

            // 校验行政组织是否启用
            this.validateAdminOrgAbility(position,dataEntity);
        }

    }

    /**
     * 行政组织启用校验
     */
    private void validateAdminOrgAbility(DynamicObject position, ExtendedDataEntity dataEntity) {
        // getStackTrace()[0] is the getStackTrace frame and [1] is this method, so the helper is
        // asked about "validateAdminOrgAbility". Renaming the method changes the key the skip
        // decision uses.
        if (positionValidatorServiceHelper.isSkip(Thread.currentThread().getStackTrace()[1].getMethodName())) {
            return;
        }
        // 未启用且初始数据来源为 2 的岗位不校验
        if ("0".equals(position.getString("enable")) &&  "2".equals(position.getString("initdatasource"))) {
            return;
        }
        // The admin org object, possibly null, goes to the helper unchanged. A non-empty result
        // becomes a fatal error.
        String msg = this.positionValidatorServiceHelper.validateAdminOrgEnable(position.getDynamicObject("adminorg"));
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(dataEntity, msg);
        }
    }

    /**
     * When ignoreSomeBsed is true (migration), the admin-org establishment date check and the
     * parent first-bsed check are skipped. The checks against the current date and the position's
     * own establishmentdate always run. Each failing check adds its own message.
     */
    private void validateBSedAbility(DynamicObject position,ExtendedDataEntity data,boolean ignoreSomeBsed){
        // Compares bsed with the current date from PositionUtils.
        String msg = this.positionValidatorServiceHelper.validateBSedLessAssignDate(position.getDate("bsed"), PositionUtils.getCurrentDate());
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }

        if(!ignoreSomeBsed){
            msg = this.positionValidatorServiceHelper.validateBSedAndAdminOrgEstablishmentDate(position.getDate("bsed"),position.getDynamicObject("adminorg"));
            if (StringUtils.isNotEmpty(msg)) {
                this.addFatalErrorMessage(data, msg);
            }
        }
        msg = this.positionValidatorServiceHelper.validateBSedAndEstablishmentDate(position.getDate("bsed"), position.getDate("establishmentdate"));
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
        if(!ignoreSomeBsed){
            // Compares the position's bsed with the parent position object, which may be null.
            msg = this.positionValidatorServiceHelper.validateEstablishLessParentFirstBsed(position.getDate("bsed"),position.getDynamicObject("parent"));
            if (StringUtils.isNotEmpty(msg)) {
                this.addFatalErrorMessage(data, msg);
            }
        }

    }


    /**
     * 国家行政区划与城市的校验
     */
    private void validateCountryAndCity(DynamicObject position,ExtendedDataEntity data){
        // Country/region and city are passed together so the helper can check them against each
        // other.
        String msg = this.positionValidatorServiceHelper.validateCountryAndCity(position.getDynamicObject("countryregion"),
                position.getDynamicObject("city"));
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
    }


    /**
     * 组织是否为空
     */
    private void validateOrgNotNull(DynamicObject position,ExtendedDataEntity data){
        // The org reference goes to the helper, which decides what counts as missing.
        String msg = this.positionValidatorServiceHelper.validateOrgNotNull(position.getDynamicObject("org"));
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
    }


}
