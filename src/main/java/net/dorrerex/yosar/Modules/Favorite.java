/*
 * Models a favorites response: Gson fills the data array into a list of MyFavorite entries, each
 * describing one saved item by its ids, title, media strings and free flag. The outer list starts
 * empty, so a response without a data key yields an empty list rather than null; callers read
 * entries through getMyFavorites and may adjust some fields through the entry setters.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Favorite {

    @SerializedName("data")
    private List<MyFavorite> myFavorites = new ArrayList<>();


    /**
     * Returns the stored list itself, so adding or removing items through it changes this
     * Favorite.
     */
    public List<MyFavorite> getMyFavorites() {
        return myFavorites;
    }


    /**
     * Static, so an entry can be created without an enclosing Favorite instance.
     */
    public static class MyFavorite {

        @SerializedName("id")
        private Integer id;
        @SerializedName("bookId")
        private Integer bookId;
        @SerializedName("lessonId")
        private Integer lessonId;
        @SerializedName("attachmentType")
        private Integer attachmentType;
        @SerializedName("attachmentContent")
        private Integer attachmentContent;
        @SerializedName("isFree")
        private Boolean isFree;
        @SerializedName("title")
        private String title;
        @SerializedName("image")
        private String image;
        @SerializedName("video")
        private String video;
        @SerializedName("audio")
        private String audio;
        @SerializedName("pdf")
        private String pdf;
        @SerializedName("book")
        private String book;
        @SerializedName("lesson")
        private String lesson;


        public Integer getAttachmentType() {
            return attachmentType;
        }

        public String getAudio() {
            return audio;
        }

        public String getBook() {
            return book;
        }

        public Integer getBookId() {
            return bookId;
        }

        public Integer getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public String getLesson() {
            return lesson;
        }

        public String getPdf() {
            return pdf;
        }

        public String getTitle() {
            return title;
        }

        public String getVideo() {
            return video;
        }

        /**
         * Returns the boxed value, which is null when the isFree key was absent; unboxing it into
         * a boolean would then throw NullPointerException.
         */
        public Boolean isFree() {
            return isFree;
        }


        public void setBook(String book) {
            this.book = book;
        }

        public void setBookId(Integer bookId) {
            this.bookId = bookId;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setVideo(String video) {
            this.video = video;
        }

    }
}
