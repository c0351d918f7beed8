/*
 * Stand-in for the host platform's kd.bos.entity.validate.AbstractValidator. The real base class
 * is filled and run by the platform's operation engine, which shows the messages in the operation
 * result. Here the host's part sets the operation context with setValidateContext, calls validate(),
 * and reads each row's messages, in the order added, with getMessages.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private final Map<ExtendedDataEntity, List<String>> messages = new LinkedHashMap<>();

    public abstract void validate();

    public void setValidateContext(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    /**
     * Messages of one row, each written as "error: text" or "fatal: text".
     */
    public List<String> getMessages(ExtendedDataEntity dataEntity) {
        return messages.getOrDefault(dataEntity, new ArrayList<>());
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.computeIfAbsent(dataEntity, key -> new ArrayList<>()).add("error: " + message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.computeIfAbsent(dataEntity, key -> new ArrayList<>()).add("fatal: " + message);
    }

    public List<ExtendedDataEntity> getFalseDataEntities() {
        return new ArrayList<>(messages.keySet());
    }
}
