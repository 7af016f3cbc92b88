/*
 * Models a how-to response whose data array becomes a list of Data items, each with a title,
 * description, location number, active and payment flags, and an image file name turned into a
 * download address when read.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HowTo extends CommonModuleResponse {

    @SerializedName("data")
    private List<Data> dataList;

    public List<Data> getDataList() {
        return dataList;
    }


    /**
     * Inner rather than static, so each Data belongs to an enclosing HowTo instance.
     */
    public class Data {

        @SerializedName("active")
        private boolean isActive;
        @SerializedName("howToLocation")
        private Integer howToLocation;
        @SerializedName("title")
        private String title;
        @SerializedName("description")
        private String desc;
        @SerializedName("imageFile")
        private String imageFile;
        @SerializedName("isPayment")
        private boolean isPayment;

        public String getDesc() {
            return desc;
        }

        public Integer getHowToLocation() {
            return howToLocation;
        }

        public String getImageFile() {
            // Builds the full address on each call by appending the stored file name to a fixed
            // download path; the field itself keeps only the name.
            return "https://portal.app-backend.example/api/Services/Download/" + imageFile;
        }

        public String getTitle() {
            return title;
        }

        public boolean isActive() {
            return isActive;
        }

        public boolean isPayment() {
            return isPayment;
        }

    }
}
