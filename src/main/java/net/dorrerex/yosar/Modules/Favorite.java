package net.dorrerex.yosar.Modules;

import c.d.b.v.c_2;

import java.util.ArrayList;
import java.util.List;

/**
 * The list starts empty, so a new Favorite returns an empty list, not null.
 */
public class Favorite {

    @c_2("data")
    private List<MyFavorite> myFavorites = new ArrayList<>();


    public List<MyFavorite> getMyFavorites() {
        return myFavorites;
    }


    /**
     * A static nested class, so a MyFavorite can be created without an enclosing Favorite.
     */
    public static class MyFavorite {

        @c_2("id")
        private Integer id;
        @c_2("bookId")
        private Integer bookId;
        @c_2("lessonId")
        private Integer lessonId;
        /**
         * attachmentType, bookId, id and lessonId are boxed and may be null. Compare them with
         * equals, not ==.
         */
        @c_2("attachmentType")
        private Integer attachmentType;
        @c_2("attachmentContent")
        private Integer attachmentContent;
        @c_2("isFree")
        private Boolean isFree;
        @c_2("title")
        private String title;
        @c_2("image")
        private String image;
        @c_2("video")
        private String video;
        @c_2("audio")
        private String audio;
        @c_2("pdf")
        private String pdf;
        @c_2("book")
        private String book;
        @c_2("lesson")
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
         * isFree is a boxed Boolean. This can return null, and using the result directly in an if
         * would then throw NullPointerException.
         */
        public Boolean isFree() {
            return isFree;
        }


        /**
         * Only some fields have setters. The rest can only be filled from outside this class.
         */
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
