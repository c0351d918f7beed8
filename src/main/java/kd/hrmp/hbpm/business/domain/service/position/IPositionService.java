package kd.hrmp.hbpm.business.domain.service.position;

import java.util.Map;

/**
 * 岗位领域服务
 */
public interface IPositionService {

    /**
     * 保存待生效数据的失败原因
     *
     * @param errMap 岗位id -> 失败原因
     */
    void saveFutureEffectFailResult(Map<Long, String> errMap);
}
