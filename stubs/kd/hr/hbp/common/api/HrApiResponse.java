/*
 * Stand-in for the host platform's kd.hr.hbp.common.api.HrApiResponse: a service answer with a
 * code ("200" or "500"), its data and a general error message.
 */
package kd.hr.hbp.common.api;

public class HrApiResponse<T> {
    private final String code;
    private final T data;
    private final String errorMessage;

    public HrApiResponse(String code, T data, String errorMessage) {
        this.code = code;
        this.data = data;
        this.errorMessage = errorMessage;
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
