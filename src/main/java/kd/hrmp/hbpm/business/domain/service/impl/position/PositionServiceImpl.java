/*
 * Writes a failure reason onto each stored position named in the map, by loading those rows by id,
 * setting failreason from the map and saving them back in one batch.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.service.position.IPositionService;

public class PositionServiceImpl implements IPositionService {

    @Override
    public void saveFutureEffectFailResult(Map<Long, String> errMap) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_position");
        // Only ids found in the store are loaded, so a map key with no stored row is dropped
        // without error.
        DynamicObject[] positions = serviceHelper.query("id,failreason", new QFilter[]{new QFilter("id", "in", errMap.keySet())});
        for (DynamicObject position : positions) {
            // Replaces any failreason already on the row, including with null when the map holds
            // null.
            position.set("failreason", errMap.get(position.getLong("id")));
        }
        serviceHelper.save(positions);
    }
}
