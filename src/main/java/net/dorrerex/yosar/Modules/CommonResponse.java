/*
 * Response model whose data field is a single string under the JSON key data, with a public setter
 * for the success flag it inherits from CommonModuleResponse.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

public class CommonResponse extends CommonModuleResponse {

    @SerializedName("data")
    private String data;


    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
