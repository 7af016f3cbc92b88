/*
 * Gson maps the FetchContent JSON into nested Data objects, each a book with its Lesson list.
 * Unlike AD, this class does not extend CommonModuleResponse, so success and errors are not read
 * from the reply.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of FetchContent: one Data per book (ids 1 to 4), each with its lessons.
 */
public class AllContentData {

    @SerializedName("data")
    private List<Data> dataList;

    public List<Data> getDataList() {
        // Null if the reply has no data key, as the field has no initial value.
        return dataList;
    }


    public static class Data {

        @SerializedName("id")
        private int id;
        @SerializedName("title")
        private String title;
        @SerializedName("lessons")
        private List<Lesson> lessons;

        public int getId() {
            return id;
        }

        public List<Lesson> getLessons() {
            return lessons;
        }

        public String getTitle() {
            return title;
        }
    }
}
