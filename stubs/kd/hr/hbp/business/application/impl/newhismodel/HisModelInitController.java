/*
 * Stand-in for the host platform's history-model service, HisModelInitController. The real service
 * runs the platform's full history-version rules against the database; this one makes the same
 * small set of checks for both calls, on the given rows only. Rows are grouped by the values of the
 * group fields; an empty group value fails the whole call with a general message. Inside a group,
 * a row without bsed, or whose bsed day another row of the group also has, gets a message under its
 * id. Any message gives code "500", else "200".
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisModelInitController {
    private static final HisModelInitController INSTANCE = new HisModelInitController();

    public static HisModelInitController getInstance() {
        return INSTANCE;
    }

    public HrApiResponse<HisInitValidateDataAndError> initBoValidate(HisInitBoApiParam param) {
        Map<Long, List<String>> errors = new HashMap<>();
        String errorMessage = check(param, errors);
        return new HrApiResponse<>(code(errorMessage, errors), new HisInitValidateDataAndError(errors), errorMessage);
    }

    public HrApiResponse<HisInitVersionValidateDataAndError> initVersionValidate(HisInitVersionApiParam param) {
        Map<Long, List<String>> errors = new HashMap<>();
        String errorMessage = check(param, errors);
        return new HrApiResponse<>(code(errorMessage, errors), new HisInitVersionValidateDataAndError(errors), errorMessage);
    }

    private static String code(String errorMessage, Map<Long, List<String>> errors) {
        return errorMessage == null && errors.isEmpty() ? "200" : "500";
    }

    /**
     * Fills the per-row messages and gives the general message, or null when there is none.
     */
    private static String check(HisInitVersionApiParam param, Map<Long, List<String>> errors) {
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : param.getDynamicObjects()) {
            List<Object> groupValues = new ArrayList<>();
            for (String field : param.getBoGroupFields()) {
                if (ObjectUtils.isEmpty(row.get(field))) {
                    return "分组字段“" + field + "”的值不能为空。";
                }
                groupValues.add(row.get(field));
            }
            groups.computeIfAbsent(groupValues, key -> new ArrayList<>()).add(row);
        }
        for (List<DynamicObject> group : groups.values()) {
            for (DynamicObject row : group) {
                String bsed = HRDateTimeUtils.formatDate(row.getDate("bsed"));
                if (bsed == null) {
                    errors.put(row.getLong("id"), Collections.singletonList("生效日期不能为空。"));
                } else if (group.stream().anyMatch(other -> other != row && bsed.equals(HRDateTimeUtils.formatDate(other.getDate("bsed"))))) {
                    errors.put(row.getLong("id"), Collections.singletonList("同一业务对象的版本生效日期" + bsed + "重复。"));
                }
            }
        }
        return null;
    }
}
