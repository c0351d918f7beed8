/*
 * Validates positions before a retry or revoke operation, allowing only records whose datastatus
 * is "0". Revoke checks only that status. Retry first rejects records whose status is not "0" or
 * whose effective date bsed is after today. checkBaseData then checks the remaining records
 * against their parent position and administrative organization. Records are checked parent-first,
 * so a child whose parent passed earlier in the same batch is not rejected because of the parent's
 * status. The collected failure reasons are saved per position id in a transaction of their own.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.service.impl.position.PositionServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.IPositionService;

import org.apache.commons.collections.CollectionUtils;

public class PositionFutureEffectValidator extends HRDataBaseValidator {

    private static Log logger = LogFactory.getLog(PositionFutureEffectValidator.class);

    @Override
    public void validate() {
        // With no entities there is nothing to check; operation keys other than retry and revoke
        // get no checks at all.
        if (Objects.isNull(dataEntities) || dataEntities.length == 0) {
            return;
        }

        // 如果是重试操作，提交前进行校验
        if (HRStringUtils.equals(getOperateKey(), "retry")) {
            // 1、数据校验
            checkRetry();

            // 2、进行基础数据校验
            checkBaseData();
        } else if (HRStringUtils.equals(getOperateKey(), "revoke")) {
            // 撤销进行数据校验
            checkRevoke();
        }
    }

    /**
     * 重试数据校验
     */
    private void checkRetry() {
        // Both checks run for every record, so one record can receive two errors.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取岗位动态对象
            DynamicObject pos = dataEntity.getDataEntity();
            String errorMsg;
            // 只能对待生效的数据进行重试
            if (!HRStringUtils.equals(pos.getString("datastatus"), "0")) {
                errorMsg = ResManager.loadKDString("只能重试待生效数据。", "PositionFutureEffectValidator_0", "hrmp-hbpm-opplugin");
                addErrorMessage(dataEntity, errorMsg);
            }
            // 生效日期晚于当前日期，不能重试
            if (HRDateTimeUtils.dayAfter(pos.getDate("bsed"), HRDateTimeUtils.getNowDate())) {
                errorMsg = ResManager.loadKDString("生效日期晚于当前日期，不能重试。", "PositionFutureEffectValidator_2", "hrmp-hbpm-opplugin");
                addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /**
     * 撤销数据校验
     */
    private void checkRevoke() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取岗位动态对象
            DynamicObject pos = dataEntity.getDataEntity();
            String errorMsg;
            // 只能对待生效的数据进行撤销
            if (!HRStringUtils.equals(pos.getString("datastatus"), "0")) {
                errorMsg = ResManager.loadKDString("只能撤销待生效数据。", "PositionFutureEffectValidator_1", "hrmp-hbpm-opplugin");
                addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    private void checkBaseData() {
        // Copies the entities into a mutable list so that records already failed, such as those
        // rejected by checkRetry, can be removed. checkRetry must therefore run before this
        // method.
        List<ExtendedDataEntity> dataList = new ArrayList<>(Arrays.asList(this.dataEntities));
        if (CollectionUtils.isNotEmpty(this.getFalseDataEntities())) {
            dataList.removeAll(this.getFalseDataEntities());
        }

        // When every record has already failed, nothing is checked and no failure result is saved.
        if (dataList.size() == 0) {
            return;
        } else {
            // Sorting puts each parent in the batch before its children, which the parent status
            // check below relies on.
            List<ExtendedDataEntity> sortDataList = this.sortFromHighToLow(dataList);
            Map<Long, String> errMap = Maps.newHashMapWithExpectedSize(sortDataList.size());
            StringBuilder errInfo = new StringBuilder();
            List<Long> successBoIdList = Lists.newArrayListWithExpectedSize(sortDataList.size());
            Iterator<ExtendedDataEntity> iterator = sortDataList.iterator();

            while (iterator.hasNext()) {
                ExtendedDataEntity dataEntity = iterator.next();
                DynamicObject pos = dataEntity.getDataEntity();
                DynamicObject parent = pos.getDynamicObject("parent");
                DynamicObject adminorg = pos.getDynamicObject("adminorg");
                long posId = pos.getLong("id");
                long posBoid = pos.getLong("boid");
                String errorMsg = "";
                // The checks do not stop at the first hit; every reason found for a record is
                // appended to errInfo and saved as one concatenated string.
                if (parent != null && !HRStringUtils.equals(parent.getString("enable"), "1")) {
                    errorMsg = ResManager.loadKDString("上级岗位已禁用。", "PositionFutureEffectValidator_3", "hrmp-hbpm-opplugin");
                    this.addErrorMessage(dataEntity, errorMsg);
                    errInfo.append(errorMsg);
                }

                // A parent whose datastatus is not "1" is still accepted if its id is among the
                // boids of records that passed earlier in this loop. parent.id is matched against
                // boids here, the same pairing sortFromHighToLow uses.
                if (parent != null && !HRStringUtils.equals(parent.getString("datastatus"), "1") && !successBoIdList.contains(parent.getLong("id"))) {
                    errorMsg = ResManager.loadKDString("上级岗位未生效。", "PositionFutureEffectValidator_4", "hrmp-hbpm-opplugin");
                    this.addErrorMessage(dataEntity, errorMsg);
                    errInfo.append(errorMsg);
                }

                // The organization checks are exclusive: a missing organization skips the other
                // two, and a disabled organization is not also reported as not in effect.
                if (adminorg == null) {
                    errorMsg = ResManager.loadKDString("行政组织数据不存在。", "PositionFutureEffectValidator_6", "hrmp-hbpm-opplugin");
                    this.addErrorMessage(dataEntity, errorMsg);
                    errInfo.append(errorMsg);
                } else if (!HRStringUtils.equals(adminorg.getString("enable"), "1")) {
                    errorMsg = ResManager.loadKDString("行政组织已禁用。", "PositionFutureEffectValidator_5", "hrmp-hbpm-opplugin");
                    this.addErrorMessage(dataEntity, errorMsg);
                    errInfo.append(errorMsg);
                } else if (!HRStringUtils.equals(adminorg.getString("datastatus"), "1")) {
                    errorMsg = ResManager.loadKDString("行政组织未生效。", "PositionFutureEffectValidator_7", "hrmp-hbpm-opplugin");
                    this.addErrorMessage(dataEntity, errorMsg);
                    errInfo.append(errorMsg);
                }

                String errMsgStr = errInfo.toString();
                if (HRStringUtils.isNotEmpty(errMsgStr)) {
                    // Failures are keyed by id, while successes are tracked by boid, because the
                    // parent check reads successBoIdList.
                    errMap.put(posId, errMsgStr);
                } else {
                    successBoIdList.add(posBoid);
                }

                // Cleared so the next record's reasons do not include this record's.
                errInfo.setLength(0);
            }

            if (errMap.size() > 0) {
                // Failure reasons are only saved when at least one record failed. The save runs in
                // a transaction opened by TX.requiresNew. If saving throws, the error is logged
                // and that transaction is marked for rollback. The validation errors already added
                // stay in place, and close always runs.
                TXHandle txHandle = TX.requiresNew();

                try {
                    logger.info("save_futureeffect_failresult_start");
                    IPositionService positionService = new PositionServiceImpl();
                    positionService.saveFutureEffectFailResult(errMap);
                } catch (Exception e) {
                    logger.error("save_futureeffect_failresult_error", e);
                    txHandle.markRollback();
                } finally {
                    txHandle.close();
                    logger.info("save_futureeffect_failresult_end");
                }
            }

        }
    }

    /**
     * Builds two lookups keyed by boid, one to the record and one to its parent.id, then places
     * every record through addDataFromHighToLow so that parents present in the batch come before
     * their children.
     */
    private List<ExtendedDataEntity> sortFromHighToLow(List<ExtendedDataEntity> dataList) {
        Map<Long, ExtendedDataEntity> posIdToDataMap = Maps.newHashMapWithExpectedSize(dataList.size());
        Map<Long, Long> posIdToParentMap = Maps.newHashMapWithExpectedSize(dataList.size());
        Iterator<ExtendedDataEntity> iterator = dataList.iterator();

        while (iterator.hasNext()) {
            ExtendedDataEntity extendedDataEntity = iterator.next();
            DynamicObject pos = extendedDataEntity.getDataEntity();
            posIdToParentMap.put(pos.getLong("boid"), pos.getLong("parent.id"));
            posIdToDataMap.put(pos.getLong("boid"), extendedDataEntity);
        }

        List<ExtendedDataEntity> sortDataList = Lists.newArrayListWithExpectedSize(dataList.size());
        iterator = dataList.iterator();

        while (iterator.hasNext()) {
            ExtendedDataEntity extendedDataEntity = iterator.next();
            long posId = extendedDataEntity.getDataEntity().getLong("boid");
            this.addDataFromHighToLow(posId, posIdToParentMap, posIdToDataMap, sortDataList);
        }

        return sortDataList;
    }

    /**
     * Places a record's parent chain before the record itself, using recursion. Example: input C,
     * B, A, where C is under B and B is under A. Processing C recurses to B and then to A, which
     * has no parent and is added first. Unwinding adds B and then C, giving A, B, C, and the later
     * visits to B and A add nothing. A null or 0 parent, or a parent not in the batch, adds the
     * record directly.
     */
    private void addDataFromHighToLow(long posId, Map<Long, Long> posParentBoIdMap, Map<Long, ExtendedDataEntity> posIdToDataMap, List<ExtendedDataEntity> sortDataList) {
        ExtendedDataEntity data = posIdToDataMap.get(posId);
        Long parent = posParentBoIdMap.get(posId);
        if (parent != null && parent != 0L) {
            ExtendedDataEntity parentData = posIdToDataMap.get(parent);
            // A parent already in the list needs no recursion; the contains checks keep each
            // record in the list only once.
            if (parentData != null && !sortDataList.contains(parentData)) {
                this.addDataFromHighToLow(parent, posParentBoIdMap, posIdToDataMap, sortDataList);
                if (!sortDataList.contains(data)) {
                    sortDataList.add(data);
                }
            } else if (!sortDataList.contains(data)) {
                sortDataList.add(data);
            }
        } else if (!sortDataList.contains(data)) {
            sortDataList.add(data);
        }

    }
}
