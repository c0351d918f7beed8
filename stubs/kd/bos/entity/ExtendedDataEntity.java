/*
 * Stand-in for the host platform's kd.bos.entity.ExtendedDataEntity: one row handed to a
 * validator. The real class also carries the row's index and bill number; here it wraps the row.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.get("id");
    }
}
