/*
 * Stand-in for the host platform's HisInitBoApiParam, the input of the history-model service's
 * business-object check. It takes the same rows and group fields as the version check, plus the
 * switches for the database and business checks, which the stand-in service does not have and so
 * only keeps.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

public class HisInitBoApiParam extends HisInitVersionApiParam {
    private boolean skipDbValidate;
    private boolean skipBusinessValidate;

    public void setSkipDbValidate(boolean skipDbValidate) {
        this.skipDbValidate = skipDbValidate;
    }

    public void setSkipBusinessValidate(boolean skipBusinessValidate) {
        this.skipBusinessValidate = skipBusinessValidate;
    }
}
