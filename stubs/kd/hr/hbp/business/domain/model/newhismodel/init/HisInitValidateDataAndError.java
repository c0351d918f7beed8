/*
 * Stand-in for the host platform's HisInitValidateDataAndError, the data of the history-model
 * service's business-object check: the messages per row id, as in the version check.
 */
package kd.hr.hbp.business.domain.model.newhismodel.init;

import java.util.List;
import java.util.Map;

public class HisInitValidateDataAndError extends HisInitVersionValidateDataAndError {
    public HisInitValidateDataAndError(Map<Long, List<String>> errorMessageListMap) {
        super(errorMessageListMap);
    }
}
