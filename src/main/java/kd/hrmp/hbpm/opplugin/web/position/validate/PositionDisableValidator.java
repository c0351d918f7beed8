/*
 * Blocks disabling positions that are not enabled, that still have enabled sub-positions outside
 * the batch, or that have users attached. validate collects the ids of enabled positions.
 * validateSub sorts them into pass and fail lists based on their sub-positions, and a service
 * query fetches the users of each position. check then turns these results into fatal errors for
 * each entity. validateSub and filterWaitEnablePos share the success, fail and wait collections,
 * so one position's result can depend on results already recorded for its sub-positions in the
 * same batch.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.MserviceQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

/**
 * 校验岗位禁用
 */
public class PositionDisableValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operateKey = this.getOperateKey();
        // Only the disable operation is checked; any other operation key leaves every entity
        // without errors.
        if ("disable".equals(operateKey)) {
            // Only entities whose enable field is "1" go through the sub-position and user checks;
            // check reports every other entity as not enabled.
            List<Long> enablePositionId = Arrays.stream(datas).filter(dyn -> HRStringUtils.equals("1", dyn.getDataEntity().getString("enable"))).map(dyn -> dyn.getDataEntity().getLong("id")).collect(Collectors.toList());

            List<Long> successPosId = new ArrayList<>();
            List<Long> failPosId = new ArrayList<>();
            this.validateSub(enablePositionId, successPosId, failPosId);
            Map<Long, Set<Long>> allUsersOfPosition = MserviceQueryRepository.getInstance().queryAllUsersByPosition(enablePositionId);

            check(datas, enablePositionId, failPosId, allUsersOfPosition);
        }
    }

    /**
     * The three checks do not short-circuit, so one entity can collect up to three fatal errors.
     * failPosId holds only ids taken from enablePositionId, so an entity that is not enabled can
     * never also get the sub-position error.
     */
    private void check(ExtendedDataEntity[] datas, List<Long> enablePositionId, List<Long> failPosId, Map<Long, Set<Long>> allUsersOfPosition) {
        for (ExtendedDataEntity data : datas) {
            Long id = data.getDataEntity().getLong("id");
            if (!enablePositionId.contains(id)) {
                this.addFatalErrorMessage(data, ResManager.loadKDString("只有已启用状态的岗位才能禁用。", "PositionDisableValidator_1", "hrmp-hbpm-opplugin", new Object[0]));
            }

            if (failPosId.contains(id)) {
                this.addFatalErrorMessage(data, ResManager.loadKDString("禁用失败，岗位有已启用的下级岗位。", "PositionDisableValidator_2", "hrmp-hbpm-opplugin", new Object[0]));
            }

            // A null or empty map skips the lookup, and a position mapped to an empty user set
            // counts as having no users.
            if (!ObjectUtils.isEmpty(allUsersOfPosition)) {
                Set<Long> userOfPositions = allUsersOfPosition.get(id);
                if (!ObjectUtils.isEmpty(userOfPositions)) {
                    this.addFatalErrorMessage(data, ResManager.loadKDString("岗位有在职人员，不允许禁用。", "PositionDisableValidator_3", "hrmp-hbpm-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * A position passes when none of its counted sub-positions would stay enabled. It fails at
     * once if any sub-position is outside idList. If all its sub-positions are in the batch, its
     * result waits on theirs. Example: batch [A, B], with B under A and B having no children. A is
     * parked in waitIdMap with [B], and B passes. The first retry pass then finds B in
     * successPosId, so A passes.
     */
    private void validateSub(List<Long> idList, List<Long> successPosId, List<Long> failPosId) {


        DynamicObject[] subPositions = PositionQueryRepository.getInstance().querySubPositions(idList);
        // Sub-positions with datastatus "0" are dropped here, so they never block disabling their
        // parent.
        DynamicObject[] subPositionExcludeFuture = Arrays.stream(subPositions).filter(dyn -> !HRStringUtils.equals("0", dyn.getString("datastatus"))).toArray(DynamicObject[]::new);
        Map<Long, List<Long>> idSubPosMap = this.groupSubPositionMap(subPositionExcludeFuture);
        Map<Long, List<Long>> waitIdMap = Maps.newHashMap();

        for (Long id : idList) {
            List<Long> subIds = idSubPosMap.get(id);
            if (subIds == null) {
                successPosId.add(id);
            } else if (idList.containsAll(subIds)) {
                this.filterWaitEnablePos(id, subIds, successPosId, failPosId, waitIdMap);
            } else {
                // At least one sub-position is not part of this batch, so disabling the parent is
                // refused.
                failPosId.add(id);
            }
        }

        if (!ObjectUtils.isEmpty(waitIdMap)) {
            // Runs at most 10 passes. Each pass re-evaluates the waiting parents against the
            // results recorded so far, so a chain of nested parents in one batch may need several
            // passes to settle.
            for (int count = 0; count < 10 && !ObjectUtils.isEmpty(waitIdMap); ++count) {
                // Iterates over a snapshot because filterWaitEnablePos may put entries back into
                // waitIdMap while the loop is running.
                Map<Long, List<Long>> copyIdMap = new HashMap<>(waitIdMap);
                Iterator<Map.Entry<Long, List<Long>>> iterator = copyIdMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, List<Long>> next = iterator.next();
                    Long id = next.getKey();
                    if (!successPosId.contains(id) && !failPosId.contains(id)) {
                        List<Long> subIds = next.getValue();
                        // The entry is removed before re-evaluation; filterWaitEnablePos puts it
                        // back, holding only the still-pending sub-positions, if any remain.
                        waitIdMap.remove(id);
                        this.filterWaitEnablePos(id, subIds, successPosId, failPosId, waitIdMap);
                    }
                }
            }
        }

    }

    /**
     * Decides one parent from the current lists. Any failed sub-position fails it. Otherwise, if
     * some sub-positions are not yet in successPosId, it keeps waiting with only those ids stored.
     * With none left, it passes. A sub-position that is itself still waiting counts as pending,
     * not failed.
     */
    private void filterWaitEnablePos(Long id, List<Long> subIds, List<Long> successPosId, List<Long> failPosId, Map<Long, List<Long>> waitIdMap) {
        List<Long> failLowPositions = subIds.stream().filter(failPosId::contains).collect(Collectors.toList());
        if (!ObjectUtils.isEmpty(failLowPositions)) {
            failPosId.add(id);
        } else {
            List<Long> waitLowPositions = subIds.stream().filter(subId -> !successPosId.contains(subId)).collect(Collectors.toList());
            if (!ObjectUtils.isEmpty(waitLowPositions)) {
                waitIdMap.put(id, waitLowPositions);
            } else {
                successPosId.add(id);
            }
        }

    }

    /**
     * Maps each parent.id to the ids of its sub-positions. A parent with no sub-positions is
     * absent from the map, which validateSub reads as having none.
     */
    private Map<Long, List<Long>> groupSubPositionMap(DynamicObject[] subPositions) {
        Map<Long, List<Long>> subPositionMap = Maps.newHashMap();

        for (DynamicObject subPosition : subPositions) {
            Long parentId = subPosition.getLong("parent.id");
            List<Long> subIdList = subPositionMap.computeIfAbsent(parentId, v -> Lists.newArrayList());
            subIdList.add(subPosition.getLong("id"));
        }

        return subPositionMap;
    }

}
