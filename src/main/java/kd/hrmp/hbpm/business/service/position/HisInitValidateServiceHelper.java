/*
 * Groups a batch's rows by position number with each group in date order, as the history-version
 * checks need. The class is used as a singleton.
 */
package kd.hrmp.hbpm.business.service.position;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 历史版本初始化校验服务
 */
public class HisInitValidateServiceHelper {
    private static final HisInitValidateServiceHelper INSTANCE = new HisInitValidateServiceHelper();

    public static HisInitValidateServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 按岗位编码分组，每组按生效日期升序
     */
    public Map<String, List<DynamicObject>> groupObject(ExtendedDataEntity[] dataEntities) {
        // Sorting happens before grouping, and groupingBy keeps encounter order, so each list
        // ascends by bsed, e.g. H002's rows give [2021-01-01 row, 2022-01-01 row]; a null bsed
        // throws NullPointerException in the comparator, and the map's keys have no order.
        return Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .sorted(Comparator.comparing(dy -> dy.getDate("bsed")))
                .collect(Collectors.groupingBy(dy -> dy.getString("number")));
    }
}
