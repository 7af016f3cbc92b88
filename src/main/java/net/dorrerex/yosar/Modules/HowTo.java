package net.dorrerex.yosar.Modules;

import c.d.b.v.c_2;

import java.util.List;

public class HowTo extends CommonModuleResponse {

    @c_2("data")
    private List<Data> dataList;

    public List<Data> getDataList() {
        return dataList;
    }


    /**
     * An inner, non-static class, so creating a Data needs an enclosing HowTo instance.
     */
    public class Data {

        @c_2("active")
        private boolean isActive;
        @c_2("howToLocation")
        private Integer howToLocation;
        @c_2("title")
        private String title;
        @c_2("description")
        private String desc;
        @c_2("imageFile")
        private String imageFile;
        @c_2("isPayment")
        private boolean isPayment;

        public String getDesc() {
            return desc;
        }

        public Integer getHowToLocation() {
            return howToLocation;
        }

        /**
         * Returns the stored file name with the download address in front, not the raw value. A
         * null imageFile gives the address followed by "null".
         */
        public String getImageFile() {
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
