// Stand-in for the platform class kd.hr.hbp.common.model.org.staff.StaffResponse: the result of a staffing service call.
package kd.hr.hbp.common.model.org.staff;

import java.util.ArrayList;
import java.util.List;

public class StaffResponse<T> {

    private boolean success;

    private T data;

    private List<String> errorMsg = new ArrayList<>();

    public StaffResponse() {
    }

    public StaffResponse(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getData() {
        return data;
    }

    public List<String> getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "StaffResponse{success=" + success + ", data=" + data + ", errorMsg=" + errorMsg + "}";
    }
}
