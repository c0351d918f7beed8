/*
 * Blocks changing ctrlstrategy on imported saves. It runs only on save, and only when the import
 * type is set and is not "new". One query loads the stored ctrlstrategy for every record id in the
 * batch into an id-to-value map. Each submitted record is then compared with its stored value, and
 * every mismatch gets an error.
 */
package kd.hrmp.hbpm.opplugin.web.validate.basedata;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 控制策略不可以改
 */
public class CtrlStrategyValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        // 如果不是保存，返回
        if (!HRStringUtils.equals("save", this.getOperateKey())) {
            return;
        }
        // The import type is read from the operation option variables. A plain save has no value
        // here and returns on the next check.
        String importType = getOption().getVariables().get("importtype");
       // 仅在导入类型非空且不是 new 时校验控制策略不可以改
        if (HRStringUtils.isEmpty(importType) || "new".equals(importType)) {
            return;
        }

        // Ids go into a set so that repeated ids are queried once. A record with no stored row
        // finds nothing in the map and passes at the check below.
        Set<Long> idSet = Arrays.stream(getDataEntities()).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.getEntityKey());
        QFilter filter = new QFilter("id", "in", idSet);

        DynamicObjectCollection dYCol = serviceHelper.queryOriginalCollection("id,ctrlstrategy", new QFilter[]{filter});
        // The query filters on id, so each id comes back once, which Collectors.toMap needs to
        // avoid a duplicate-key exception.
        Map<Long, String> map = dYCol.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("ctrlstrategy")));
        String errorMsg = ResManager.loadKDString("“控制策略”不可修改。", "CtrlStrategyValidator_1",
                "hrmp-hbpm-opplugin", new Object[0]);
        for (ExtendedDataEntity entity : this.getDataEntities()) {
            DynamicObject dy = entity.getDataEntity();
            String dbCtrlStrategy = map.get(dy.getLong("id"));
            // An empty stored value has nothing to protect, so any submitted value passes. For
            // example, stored "A" and submitted "B" gives an error, while stored "" and submitted
            // "B" passes.
            if (HRStringUtils.isNotEmpty(dbCtrlStrategy) && !dbCtrlStrategy.equals(dy.getString("ctrlstrategy"))) {
                this.addErrorMessage(entity, errorMsg);
            }
        }
    }
}
