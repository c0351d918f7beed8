/*
 * Stand-in for the host platform's HisInitVersionValidateDataAndError, the data of the
 * history-model service's version check: the messages per row id.
 */
package kd.hr.hbp.business.domain.model.newhismodel.init;

import java.util.List;
import java.util.Map;

public class HisInitVersionValidateDataAndError {
    private final Map<Long, List<String>> errorMessageListMap;

    public HisInitVersionValidateDataAndError(Map<Long, List<String>> errorMessageListMap) {
        this.errorMessageListMap = errorMessageListMap;
    }

    public Map<Long, List<String>> getErrorMessageListMap() {
        return errorMessageListMap;
    }
}
