package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of PublishersAndBooks: the publishers, each with its books.
 */
public class Publisher extends CommonModuleResponse {

    @SerializedName("data")
    private List<Data> dataList;

    public List<Data> getDataList() {
        return dataList;
    }


    public static class Data {

        @SerializedName("title")
        private String title;
        /**
         * The photo's file name on the download service, not a full URL.
         */
        @SerializedName("photo")
        private String photo;
        /**
         * An ArrayList, as it goes into an intent with putParcelableArrayListExtra.
         */
        @SerializedName("books")
        private ArrayList<Book> books;

        public ArrayList<Book> getBooks() {
            return books;
        }

        public String getPhoto() {
            return photo;
        }

        public String getTitle() {
            return title;
        }
    }
}
