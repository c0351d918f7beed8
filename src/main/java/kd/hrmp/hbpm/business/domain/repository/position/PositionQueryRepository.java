/*
 * Reads stored hbpm_position rows through one shared service helper: the effective rows with the
 * given numbers, reduced to one per number, and the enabled children of the given parents. The
 * class is used as a singleton.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 岗位查询
 */
public class PositionQueryRepository {
    private static final PositionQueryRepository INSTANCE = new PositionQueryRepository();

    /**
     * Shared by both queries and created once with the singleton.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_position");

    public static PositionQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 按编码查询已生效的岗位，每个编码一条（生效日期最晚的版本）
     */
    public DynamicObject[] queryPositionByNumbers(Set<String> numbers) {
        // Only effective rows (datastatus "1") are read; a waiting version of the same number
        // never competes.
        DynamicObject[] positions = serviceHelper.query("id,number,bsed,firstbsed,parent,adminorg,establishmentdate",
                new QFilter[]{new QFilter("number", "in", numbers), new QFilter("datastatus", "=", "1")});
        // When a number appears twice, the merge keeps the row whose bsed day is later and keeps
        // the first on the same day; e.g. P001 versions from 2021-06-01 and 2022-01-01 leave the
        // 2022 row. LinkedHashMap keeps numbers in first-seen order.
        return Arrays.stream(positions).collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy,
                (first, second) -> HRDateTimeUtils.dayAfter(second.getDate("bsed"), first.getDate("bsed")) ? second : first,
                LinkedHashMap::new)).values().toArray(new DynamicObject[0]);
    }

    /**
     * 查询已启用的下级岗位，数据状态由调用方过滤
     */
    public DynamicObject[] querySubPositions(List<Long> parentIds) {
        // Only the enable flag is filtered, so with the example store parent P002 returns both
        // P003 ("1") and the waiting P004 ("0").
        return serviceHelper.query("id,parent,datastatus",
                new QFilter[]{new QFilter("parent.id", "in", parentIds), new QFilter("enable", "=", "1")});
    }
}
