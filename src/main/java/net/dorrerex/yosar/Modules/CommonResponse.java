package net.dorrerex.yosar.Modules;

import c.d.b.v.c_2;

import java.util.ArrayList;
import java.util.List;

public class CommonResponse {

    @c_2("data")
    private String data;
    @c_2("errors")
    private List<String> errors = new ArrayList<>();
    @c_2("requestId")
    private String requestId;
    @c_2("success")
    private Boolean success;
    @c_2("timeStamp")
    private String timeStamp;


    public String getData() {
        return data;
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * success is boxed and may be null. Unboxing it in a condition would then throw
     * NullPointerException.
     */
    public Boolean getSuccess() {
        return success;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
