/*
 * Validates a batch of position initialisation rows, where the rows are versions of positions that
 * share a number, and attaches per-row error messages. validate groups the rows by position number
 * with groupObject and runs the checks in a fixed sequence. The checks are: the number must not
 * already be stored, the city must match the country/region, the history-model init rules must
 * pass, and the admin org and establishment date must match across versions. Last come a lower
 * limit on bsed and a check for reporting cycles through parent links. Every check follows the
 * same pattern: collect the ids or numbers of failing rows, then tag each matching row with a
 * localised message.
 */
package kd.hrmp.hbpm.opplugin.web.validate;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelInitController;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.service.position.HisInitValidateServiceHelper;
import kd.hrmp.hbpm.business.service.position.PositionInitDomainDataServiceImpl;

/**
 * 用于定岗新业务模型初始化校验器
 */
public class PositionInitValidator extends HRDataBaseValidator {

	/**
	 * Used only to log a ParseException raised by the cycle check.
	 */
	private static Log LOG = LogFactory.getLog(PositionInitDomainDataServiceImpl.class);
	
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The grouped map is keyed by position number: existence compares its keys with stored
        // numbers, and initCheck looks up parents in it by number. Each list holds the versions of
        // one number.
        Map<String, List<DynamicObject>> listMap = HisInitValidateServiceHelper.getInstance().groupObject(dataEntities);
        // Every check runs over the whole batch whatever earlier checks found, and each adds its
        // own messages, so one row can collect several errors.
        existence(listMap, dataEntities);
        cityValidate(dataEntities);
        initValidate(dataEntities);
        orgValidate(listMap, dataEntities);
        dateValidate(listMap, dataEntities);
        // A ParseException can only come from parsing the fixed end-date literal; it is logged,
        // and the cycle check then adds no errors.
        try {
		initCheckSysRel(dataEntities);
        } catch (ParseException e) {
        	LOG.error(e);
        }
        
    }

    /**
     * A row is flagged only when both city and country/region are set and the city's country id
     * differs; if either is missing the row passes.
     */
    private void cityValidate(ExtendedDataEntity[] dataEntities) {
        List<Long> cityList = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject city = dataEntity.getDataEntity().getDynamicObject("city");
            DynamicObject countryRegion = dataEntity.getDataEntity().getDynamicObject("countryregion");
            if (city != null && countryRegion != null) {
                if (city.getLong("country.id") != countryRegion.getLong("id")) {
                    cityList.add(dataEntity.getDataEntity().getLong("id"));
                }
            }
        }
        if (cityList.isEmpty()) {
            return;
        }
        cityError(cityList, dataEntities);
    }

    /**
     * Regroups the rows, then asks initCheck, for every version of every number, whether following
     * parent links from that version's window leads back to the same number.
     */
    private void initCheckSysRel(ExtendedDataEntity[] dataEntities) throws ParseException {
    	Map<String, List<DynamicObject>> listMap = HisInitValidateServiceHelper.getInstance().groupObject(dataEntities);
    	List<Long> errList = new ArrayList<>();
    	for (Map.Entry<String, List<DynamicObject>> entry : listMap.entrySet()) {
			List<DynamicObject> itemList = entry.getValue();
			int totalItems = itemList.size();
			for (int i = 0; i < totalItems; i++) {
				DynamicObject currentItem = itemList.get(i);
				String number = currentItem.getString("number");
				Date bsed = currentItem.getDate("bsed");
			    // Each version ends the day before the next list item starts, so the list is taken
			    // to be in effective-date order. For example, starts on day 10 and day 40 give the
			    // first version an end of day 39. The last version gets a fixed open end parsed
			    // from a literal.
			    Date bsled = i < totalItems - 1
			            ? HRDateTimeUtils.addDay(itemList.get(i + 1).getDate("bsed"), -1L)
			            : HRDateTimeUtils.parseDate("2999-12-31");
			    if(initCheck(number, currentItem, listMap, bsed, bsled, new HashSet<>())) {
			    	errList.add(currentItem.getLong("id"));
			    }
			}
		}
    	dealError(dataEntities, errList);
    }
    
    
    /**
     * Recursive: origin stays the number being checked while position climbs the parent chain, and
     * bsed and bsled are the window of the version currently examined. visited holds the parent
     * versions already followed for this origin, so a cycle that does not pass through the origin
     * ends the climb.
     */
    private boolean initCheck(String origin, DynamicObject position, Map<String, List<DynamicObject>> listMap, Date bsed, Date bsled, Set<DynamicObject> visited) throws ParseException {
    	if (position.getDynamicObject("parent") == null) {
    		return Boolean.FALSE;
    	}
    	// A position that is its own parent, or whose parent is the origin number, closes a cycle.
    	if (HRStringUtils.equals(position.getDynamicObject("parent").getString("number"), position.getString("number"))) {
    		return Boolean.TRUE;
    	}
    	if (HRStringUtils.equals(position.getDynamicObject("parent").getString("number"), origin)) {
    		return Boolean.TRUE;
    	}
    	// A parent that is not in this batch has no group, so the chain ends there without a
    	// cycle.
    	List<DynamicObject> parent = listMap.get(position.getDynamicObject("parent").getString("number"));
    	if (parent == null) {
    		return Boolean.FALSE;
    	}
    	int size = parent.size();
    	for (int i = 0; i < size; i++) {
    		Date currentBsed = parent.get(i).getDate("bsed");
    		Date parentBsled = i < size - 1
			            ? HRDateTimeUtils.addDay(parent.get(i + 1).getDate("bsed"), -1L)
			            : HRDateTimeUtils.parseDate("2999-12-31");
			
    		// Only parent versions in effect on bsed, the first and last day included, are followed.
    		// For a child bsed of day 20, parent versions running from day 10 to day 20 or from
    		// day 20 to day 39 qualify, but one starting on day 21 is skipped.
    		if (currentBsed.after(bsed) || parentBsled.before(bsed) || !visited.add(parent.get(i))) {
			    continue;
			}
			// The climb continues from that parent version, with its own start as the new bsed.
			if (initCheck(origin, parent.get(i), listMap, currentBsed, parentBsled, visited)) {
			    return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
    }

    /**
     * The first version of each group sets the reference admin org id; later versions with another
     * id are flagged, and the first version never is.
     */
    private void orgValidate(Map<String, List<DynamicObject>> groupDynamicObject, ExtendedDataEntity[] dataEntities) {
        List<Long> orgList = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> entry : groupDynamicObject.entrySet()) {
            List<DynamicObject> positionList = entry.getValue();
            long id = positionList.get(0).getDynamicObject("adminorg").getLong("id");
            for (DynamicObject dynamicObject : positionList) {
                if (dynamicObject.getDynamicObject("adminorg").getLong("id") != id) {
                    orgList.add(dynamicObject.getLong("id"));
                }
            }
        }
        orgError(orgList, dataEntities);
    }

    private void dateValidate(Map<String, List<DynamicObject>> groupDynamicObject, ExtendedDataEntity[] dataEntities) {
        List<Long> dateList = new ArrayList<>();
        List<Long> bsedList = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> entry : groupDynamicObject.entrySet()) {
            List<DynamicObject> positionList = entry.getValue();
            // The establishment date is compared with the first version's; orgValidate checks the
            // admin org.
            Date firstDate = positionList.get(0).getDate("establishmentdate");
            for (DynamicObject dynamicObject : positionList) {
                Date date = dynamicObject.getDate("establishmentdate");
                if (!firstDate.equals(date)) {
                    dateList.add(dynamicObject.getLong("id"));
                }
                // Separately, any version whose bsed precedes its own establishment date goes on
                // the bsed list.
                if (dynamicObject.getDate("bsed").before(dynamicObject.getDate("establishmentdate"))) {
                    bsedList.add(dynamicObject.getLong("id"));
                }
            }
        }
        dateError(dateList, dataEntities);
        bsedError(bsedList, dataEntities);
    }

    private void existence(Map<String, List<DynamicObject>> groupDynamicObject, ExtendedDataEntity[] dataEntities) {
        HashSet<String> numberSet = new HashSet<>();
        List<String> errList = new ArrayList<>();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbpm_positioninit");
        // Loads every stored number of hbpm_positioninit, not just those in this batch, then marks
        // each batch number that is already present.
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.queryOriginalArray("number", new QFilter[]{new QFilter("number", "is not null", "")});
        for (DynamicObject dynamicObject : dynamicObjects) {
            numberSet.add(dynamicObject.getString("number"));
        }
        for (Map.Entry<String, List<DynamicObject>> entry : groupDynamicObject.entrySet()) {
            if (numberSet.contains(entry.getKey())) {
                errList.add(entry.getKey());
            }
        }
        numberError(errList, dataEntities);
    }

    /**
     * Every row carrying a listed number gets the message, so all versions of an existing number
     * are flagged.
     */
    private void numberError(List<String> list, ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (list.contains(dataEntity.getDataEntity().getString("number"))) {
                String errorMsg = ResManager.loadKDString("岗位编码已经存在", "PositionInitValidator_0", "hrmp-hbpm-opplugin",
                        new Object[0]);
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    private void bsedError(List<Long> list, ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (list.contains(dataEntity.getDataEntity().getLong("id"))) {
                // The message embeds the row's own establishment date, formatted.
                String errorMsg = String
                    .format(
                            ResManager.loadKDString("最早生效日期不能早于该岗位的设立日期%s", "PositionInitValidator_1",
                                "hrmp-hbpm-opplugin", new Object[0]),
                        HRDateTimeUtils.formatDate(dataEntity.getDataEntity().getDate("establishmentdate")));
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    private void dateError(List<Long> list, ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (list.contains(dataEntity.getDataEntity().getLong("id"))) {
                String errorMsg = ResManager.loadKDString("同一岗位不同版本的“设立日期”必须相同", "PositionInitValidator_2",
                        "hrmp-hbpm-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    private void orgError(List<Long> list, ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (list.contains(dataEntity.getDataEntity().getLong("id"))) {
                String errorMsg = ResManager.loadKDString("同一岗位不同版本的“行政组织”必须相同", "PositionInitValidator_3",
                        "hrmp-hbpm-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    private void initValidate(ExtendedDataEntity[] dataEntities) {
        // Passes the raw rows to the history-model init validation, grouped by number, with
        // database and business validation switched off.
        DynamicObject[] dynamicObjects = new DynamicObject[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            dynamicObjects[i] = dataEntities[i].getDataEntity();
        }
        // 初始化校验
        HisModelInitController hisModelInitController = HisModelInitController.getInstance();
        HisInitBoApiParam hisInitBoApiParam = new HisInitBoApiParam();
        LinkedHashSet<String> set = new LinkedHashSet<>();
        set.add("number");
        hisInitBoApiParam.setDynamicObjects(dynamicObjects);
        hisInitBoApiParam.setBoGroupFields(set);
        hisInitBoApiParam.setSkipDbValidate(true);
        hisInitBoApiParam.setSkipBusinessValidate(true);
        HrApiResponse<HisInitValidateDataAndError> hrApiResponse =
            hisModelInitController.initBoValidate(hisInitBoApiParam);
        // Only response code 500 counts as failure; its map holds message lists per row id, which
        // are joined with commas into one error per row.
        if (hrApiResponse.getCode().equals("500")) {
            Map<Long, List<String>> errorMessageListMap = hrApiResponse.getData().getErrorMessageListMap();
            Set<Long> keySet = errorMessageListMap.keySet();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                if (keySet.contains(dataEntity.getDataEntity().getLong("id"))) {
                    List<String> list = errorMessageListMap.get(dataEntity.getDataEntity().getLong("id"));
                    String errorMsg = String.format(
                        ResManager.loadKDString("%s", "JobInitNewDataValidator_1", "hrmp-hbjm-opplugin", new Object[0]),
                        String.join(",", list));
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }

    private void dealError(ExtendedDataEntity[] dataEntities, List<Long> list) {
        // An empty list means no cycles were found, so the row scan is skipped.
        if(list.size() == 0) {
        	return;
        }
    	for (ExtendedDataEntity dataEntity : dataEntities) {
            if (list.contains(dataEntity.getDataEntity().getLong("id"))) {
                String errorMsg = String
                    .format(
                            ResManager.loadKDString("上级岗位形成的汇报关系成环", "PositionInitValidator_4",
                                "hrmp-hbpm-opplugin", new Object[0]),
                        dataEntity.getDataEntity().getDate("establishmentdate"));
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }
    
    
    private void cityError(List<Long> list, ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (list.contains(dataEntity.getDataEntity().getLong("id"))) {
                String errorMsg = String
                    .format(
                            ResManager.loadKDString("所在城市必须是国家地区下的所在城市", "PositionInitValidator_5",
                                "hrmp-hbpm-opplugin", new Object[0]),
                        dataEntity.getDataEntity().getDate("establishmentdate"));
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
