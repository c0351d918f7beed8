/*
 * Stand-in for the host platform's kd.hr.hbp.opplugin.validator.HRDataBaseValidator. The real
 * class adds the HR platform's common data checks; here its validate() checks nothing, so a
 * subclass calling super.validate() only runs its own checks.
 */
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class HRDataBaseValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
