/*
 * Maps positions to the ids of the users on them, by reading hbpm_positionuser rows whose position
 * id lies in the given list. The class is used as a singleton with no state of its own.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 岗位人员查询
 */
public class MserviceQueryRepository {
    private static final MserviceQueryRepository INSTANCE = new MserviceQueryRepository();

    public static MserviceQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 岗位id -> 岗位上人员id集合，无人员的岗位不在结果中
     */
    public Map<Long, Set<Long>> queryAllUsersByPosition(List<Long> positionIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionuser");
        // Each row adds its user id to the set under its position id, so a repeated pair counts
        // once; a position with no row gets no key, e.g. ids [1, 2] against the example store give
        // {1=[9001]}.
        return Arrays.stream(serviceHelper.query("position,user", new QFilter[]{new QFilter("position.id", "in", positionIds)}))
                .collect(Collectors.groupingBy(dy -> dy.getLong("position.id"), Collectors.mapping(dy -> dy.getLong("user.id"), Collectors.toSet())));
    }
}
