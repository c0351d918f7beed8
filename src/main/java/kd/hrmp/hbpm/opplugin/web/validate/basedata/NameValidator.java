/*
 * On save and enable, keeps the combination of the checkKey value, the create org and the
 * multiBdKey multi-select values unique. Two records clash when they share the same
 * "checkKey||createorg id" key and their multi-select id sets have at least one id in common. The
 * check runs in two passes. First the batch is checked against itself, with a map from key to the
 * union of ids of records already accepted. Then the records that passed are checked against
 * stored rows with the same checkKey values. Stored rows whose ids belong to those records are
 * left out, so a record is not compared with its own stored copy.
 */
package kd.hrmp.hbpm.opplugin.web.validate.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 创建组织、名称的校验
 *
 */
public class NameValidator extends HRDataBaseValidator {
    private static final String CREATE_ORG_ID = "createorg.id";
    /**
     * Joins the checkKey value and the create org id into one map key, for example "Sales||1001".
     */
    private static final String DIVISION = "||";

    /**
     * Property name of the multi-select basedata collection whose fbasedataid ids are compared.
     */
    private String multiBdKey;
    /**
     * Property name of the field checked for uniqueness, also used to filter the database query.
     */
    private String checkKey;

    /**
     * 创建组织、所属组织团队、名称的校验
     * （创建组织+所属组织团队、+名称），保证组合唯一
     */
    public NameValidator(String checkKey, String multiBdKey) {
        Objects.requireNonNull(multiBdKey);
        Objects.requireNonNull(checkKey);
        this.multiBdKey = multiBdKey;
        this.checkKey = checkKey;
    }

    @Override
    public void validate() {
        switch (getOperateKey()) {
            case "save":
            case "enable":
                this.valid();
                break;
            default:
                break;

        }
    }

    /**
     * 入口
     */
    private void valid() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // 内存中校验通过、等待数据库校验的集合
        List<ExtendedDataEntity> memoryCheckedExDyList = new ArrayList<>(extendedDataEntities.length);
        // <名称||创建组织, 多选基础资料id集合的并集>
        Map<String, Set<Long>> nameVsBdIdsMap = new HashMap<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String name = dataEntity.getString(this.checkKey) + NameValidator.DIVISION + dataEntity.getString(NameValidator.CREATE_ORG_ID);
            if (StringUtils.isNotBlank(name)) {
                Set<Long> curMultiBdIds = this.getSetFromDynamicObjectCollection(dataEntity.getDynamicObjectCollection(this.multiBdKey));
                Set<Long> checkedMultiBdIds = nameVsBdIdsMap.get(name);
                // 内存中校验
                if (this.isJoint(curMultiBdIds, checkedMultiBdIds)) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("“创建组织”“所属组织团队”“名称” 的组合值重复，请至少修改一项。",
                                    "NameValidator_1",
                                    "hrmp-hbpm-opplugin", new Object[0]));
                } else {
                    // 已校验过的成员放进新集合中
                    memoryCheckedExDyList.add(extendedDataEntity);
                    // The union grows with each accepted record, so every later record with the
                    // same key is compared against all accepted records at once.
                    nameVsBdIdsMap.computeIfAbsent(name, key -> new HashSet<>()).addAll(curMultiBdIds);
                }
            }
        }
        // 按名称到数据库中查询
        QFilter nameFilter = new QFilter(this.checkKey, "in", Arrays.stream(extendedDataEntities).map(item -> item.getDataEntity().getString(this.checkKey)).collect(Collectors.toSet()));
        // The entity type is taken from the first record, so every record in the batch is treated
        // as that same type.
        String entityName = this.getDataEntities()[0].getDataEntity().getDataEntityType().getName();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        // 查出数据库中的数据
        DynamicObject[] query = hrBaseServiceHelper.query("createorg.id," + this.checkKey + "," + this.multiBdKey, new QFilter[]{nameFilter});
        // 查出数据库中重复数据
        nameVsBdIdsMap.clear(); // 对象再利用
        // 已在内存校验过的从数据库的校验的结果中去除
        Set<Long> checkedMemoryIdSet = memoryCheckedExDyList.stream().map(ExtendedDataEntity::getDataEntity).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject dynamicObject : query) {
            if (!checkedMemoryIdSet.contains(dynamicObject.getLong("id"))) {
                nameVsBdIdsMap.computeIfAbsent(dynamicObject.getString(this.checkKey) + NameValidator.DIVISION + dynamicObject.getString(NameValidator.CREATE_ORG_ID), key -> new HashSet<>()).addAll(this.getSetFromDynamicObjectCollection(dynamicObject.getDynamicObjectCollection(this.multiBdKey)));
            }
        }
        // Only records that passed the in-memory pass are compared with the stored data.
        for (ExtendedDataEntity extendedDataEntity : memoryCheckedExDyList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String name = dataEntity.getString(this.checkKey) + NameValidator.DIVISION + dataEntity.getString(NameValidator.CREATE_ORG_ID);
            Set<Long> curMultiBdIds = this.getSetFromDynamicObjectCollection(dataEntity.getDynamicObjectCollection(this.multiBdKey));
            Set<Long> checkedMultiBdIds = nameVsBdIdsMap.get(name);
            if (this.isJoint(curMultiBdIds, checkedMultiBdIds)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("“创建组织”“所属组织团队”“名称” 的组合值重复，请至少修改一项。",
                                "NameValidator_1",
                                "hrmp-hbpm-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 判断集合是否交错
     * 入参：多选基础资料id集合1, 多选基础资料id集合2
     */
    private boolean isJoint(Set<Long> set1, Set<Long> set2) {
        // set1,set2 有一个没数据，则返回不交错
        if (CollectionUtils.isEmpty(set1) || CollectionUtils.isEmpty(set2)) {
            // An empty id set never counts as a clash, so a record with no multi-select values is
            // never flagged, even when its name and org match another record.
            return false;
        }
        return set1.stream().anyMatch(set2::contains);
    }

    /**
     * 从 dynamicObjectCollection数组中提取出另一的属性构成set
     */
    private Set<Long> getSetFromDynamicObjectCollection(DynamicObjectCollection dynamicObjectCollection) {
        if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
            // 过滤掉为0的id
            return dynamicObjectCollection.stream().map(dy -> dy.getLong("fbasedataid.id")).filter(id -> id != 0).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }
}
