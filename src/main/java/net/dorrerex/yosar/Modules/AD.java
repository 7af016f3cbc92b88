package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of Banners: the advertising banners.
 */
public class AD extends CommonModuleResponse {

    @SerializedName("data")
    private List<Data> dataList;

    public List<Data> getDataList() {
        return dataList;
    }


    public static class Data {

        /**
         * The image's file name on the download service, not a full URL.
         */
        @SerializedName("img")
        private String img;
        @SerializedName("url")
        private String url;

        public String getImg() {
            return img;
        }

        public String getUrl() {
            return url;
        }
    }
}
