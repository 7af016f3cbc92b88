package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the server's answers: success, errors, requestId and timeStamp. It holds no "data"
 * field, as every subclass declares its own.
 */
public class CommonModuleResponse {

    @SerializedName("errors")
    private List<String> errors = new ArrayList<>();
    @SerializedName("requestId")
    private String requestId;
    @SerializedName("success")
    protected Boolean success;
    @SerializedName("timeStamp")
    private String timeStamp;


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
}
