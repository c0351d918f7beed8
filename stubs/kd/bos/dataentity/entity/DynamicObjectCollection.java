/*
 * Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObjectCollection: a plain list
 * of rows, without the real class's entity binding and change tracking.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
