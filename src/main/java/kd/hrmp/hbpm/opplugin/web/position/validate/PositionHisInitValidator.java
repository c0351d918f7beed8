/*
 * Validates positions before history version initialization and reports the problems as fatal
 * errors. Two checks fill one map from position id to messages. The first is a local check that
 * all records sharing a number have the same org and ctrlstrategy. The second is a call to
 * HisModelInitController grouped by number, and onlyCheckVersion selects its version-only or full
 * variant. Errors are attached only after both checks have run, by looking up each entity's bill
 * primary key in the map.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelInitController;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description 历史版本初始化
 */
public class PositionHisInitValidator extends HRDataBaseValidator {

    /**
     * true,只检查版本，false,检查原始版本和版本
     */
    private boolean onlyCheckVersion = false;

    public PositionHisInitValidator() {
    }

    public PositionHisInitValidator(boolean onlyCheckVersion) {
        this.onlyCheckVersion = onlyCheckVersion;
    }

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Shared by both checks. initVersionValidate adds to any list the consistency check stored
        // for the same id.
        Map<Long, List<String>> errorTips = Maps.newHashMapWithExpectedSize(16);
        List<DynamicObject> dys = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        verifySpecifyFieldsConsistent(dys, errorTips);
        initVersionValidate(dataEntities, errorTips);
        if (errorTips.size() == 0) {
            return;
        }
        // 设置校验错误信息
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Entities with no entry in the map receive no errors.
            List<String> tips = errorTips.get(dataEntity.getBillPkId());
            if (CollectionUtils.isNotEmpty(tips)) {
                tips.forEach(tip -> this.addFatalErrorMessage(dataEntity, tip));
            }
        }
    }

    /**
     * 通过新服务-数据校验
     *
     * @param dataEntities 待校验数据
     * @param errorTips    格式化的错误信息
     */
    private void initVersionValidate(ExtendedDataEntity[] dataEntities, Map<Long, List<String>> errorTips) {
        List<DynamicObject> dys = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // The service groups records by number only, the same key the local consistency check
        // uses.
        LinkedHashSet<String> boGroupFields = new LinkedHashSet<String>();
        boGroupFields.add("number");
        if (onlyCheckVersion) {
            HisInitVersionApiParam hisInitVersionApiParam = new HisInitVersionApiParam();
            hisInitVersionApiParam.setDynamicObjects(dys.toArray(new DynamicObject[0]));
            hisInitVersionApiParam.setBoGroupFields(boGroupFields);
            HrApiResponse<HisInitVersionValidateDataAndError> versionResponse = HisModelInitController.getInstance().initVersionValidate(hisInitVersionApiParam);
            // Only a response coded "500" produces errors; a null response or any other code adds
            // nothing.
            if (versionResponse != null && "500".equals(versionResponse.getCode())) {
                String errorMessage = versionResponse.getErrorMessage();
                if (HRStringUtils.isNotEmpty(errorMessage)) {
                    // A general error message is applied to every record in the batch. The
                    // per-record messages in the response data are used only when no general
                    // message is present.
                    Arrays.stream(dataEntities).forEach(entity -> errorTips.computeIfAbsent(entity.getDataEntity().getLong("id"), id -> new ArrayList<>()).add(errorMessage));
                } else if (versionResponse.getData() != null && versionResponse.getData().getErrorMessageListMap() != null) {
                    versionResponse.getData().getErrorMessageListMap().forEach((id, tips) -> errorTips.computeIfAbsent(id, key -> new ArrayList<>()).addAll(tips));
                }
            }
        } else {
            HisInitBoApiParam hisInitBoApiParam = new HisInitBoApiParam();
            hisInitBoApiParam.setDynamicObjects(dys.toArray(new DynamicObject[0]));
            hisInitBoApiParam.setBoGroupFields(boGroupFields);
            HrApiResponse<HisInitValidateDataAndError> boResponse = HisModelInitController.getInstance().initBoValidate(hisInitBoApiParam);
            if (boResponse != null && "500".equals(boResponse.getCode())) {
                String errorMessage = boResponse.getErrorMessage();
                if (HRStringUtils.isNotEmpty(errorMessage)) {
                    // Same handling as the version-only branch: the general message goes to every
                    // record, otherwise the response's per-record map is merged in.
                    Arrays.stream(dataEntities).forEach(entity -> errorTips.computeIfAbsent(entity.getDataEntity().getLong("id"), id -> new ArrayList<>()).add(errorMessage));
                } else if (boResponse.getData() != null && boResponse.getData().getErrorMessageListMap() != null) {
                    boResponse.getData().getErrorMessageListMap().forEach((id, tips) -> errorTips.computeIfAbsent(id, key -> new ArrayList<>()).addAll(tips));
                }
            }
        }
    }

    /**
     * 校验指定字段必须相同
     *
     * @param dataDys   动态对象list
     * @param resultMap 校验结果
     */
    private void verifySpecifyFieldsConsistent(List<DynamicObject> dataDys, Map<Long, List<String>> resultMap) {
        // 如果同一编号的岗位，在不同版本之间对应的基础数据：组织、控制策略不相同，则报错：同一标准岗位不同版本的“创建组织、控制策略”必须相同
        // 按number 分组
        Map<String, List<DynamicObject>> dataDyMap = dataDys.stream().collect(Collectors.groupingBy(dy -> dy.getString("number")));
        // 分组后数据遍历比较
        for (Map.Entry<String, List<DynamicObject>> mapEntry : dataDyMap.entrySet()) {
            List<DynamicObject> dyList = mapEntry.getValue();
            if (CollectionUtils.isEmpty(dyList) || dyList.size() == 0) {
                continue;
            }
            compareFieldValue(dyList, resultMap);
        }
    }

    /**
     * 依次比较指定字段值是否相同
     *
     * @param dyList    分组后的动态对象list
     * @param resultMap 校验结果
     */
    private void compareFieldValue(List<DynamicObject> dyList, Map<Long, List<String>> resultMap) {
        // 需要比较的字段
        List<String> specifyFields = Lists.newArrayList("ctrlstrategy", "org");
        // The first record of each group serves as the reference and is the only one that receives
        // the error. Example: three records numbered P1 with ids 10, 11 and 12, where 12 has a
        // different org. ctrlstrategy matches throughout, org differs at index 2, so id 10 gets
        // one message and both loops stop.
        DynamicObject currentDy = dyList.get(0);
        Object tempFieldValue;
        out:
        for (String specifyField : specifyFields) {
            tempFieldValue = currentDy.get(specifyField);
            for (int i = 1, size = dyList.size(); i < size; i++) {
                // Values are compared with Objects.equals, so two null values count as equal.
                if (!Objects.equals(tempFieldValue, dyList.get(i).get(specifyField))) {
                    long id = currentDy.getLong("id");
                    List<String> tips = resultMap.getOrDefault(id, new ArrayList<>());
                    tips.add(ResManager.loadKDString("同一标准岗位不同版本的“创建组织、控制策略”必须相同", "PositionHisInitValidator_0", "hrmp-hbpm-opplugin"));
                    resultMap.put(id, tips);
                    // Leaves both loops at the first mismatch, so a group produces at most one
                    // message even when both fields differ.
                    break out;
                }
            }
        }
    }

}
