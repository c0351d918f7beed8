/*
 * Stand-in for the host platform's HisInitVersionApiParam, the input of the history-model service's
 * version check: the rows and the fields that group them into business objects.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class HisInitVersionApiParam {
    private DynamicObject[] dynamicObjects;
    private Set<String> boGroupFields;

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public Set<String> getBoGroupFields() {
        return boGroupFields;
    }

    public void setBoGroupFields(Set<String> boGroupFields) {
        this.boGroupFields = boGroupFields;
    }
}
