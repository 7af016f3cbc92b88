/*
 * Models a list of lessons from the data array, each LessonData carrying a lesson id, three titles
 * titleAr, titleTr and titleEn, a comma-separated hint, a book id and a recap flag. getHintAsArray
 * splits the hint on demand, and setters let callers adjust entries after parsing.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OCRLessonsData extends CommonModuleResponse {

    @SerializedName("data")
    private List<LessonData> lessonDataList = new ArrayList<>();


    public List<LessonData> getLessonDataList() {
        return lessonDataList;
    }

    public void setLessonDataList(List<LessonData> lessonDataList) {
        this.lessonDataList = lessonDataList;
    }


    public class LessonData {

        /**
         * The JSON key lessonId fills this field, read through getId.
         */
        @SerializedName("lessonId")
        private Integer id;
        @SerializedName("isRecap")
        private boolean isRecap;
        @SerializedName("titleAr")
        private String titleAr;
        @SerializedName("titleTr")
        private String titleTr;
        @SerializedName("titleEn")
        private String titleEn;
        @SerializedName("hint")
        private String hint;
        /**
         * Primitive, so a missing bookId key leaves 0.
         */
        @SerializedName("bookId")
        private int bookId;


        /**
         * Sets every field except isRecap, which stays false until setRecap is called.
         */
        public LessonData(Integer id, String titleAr, String titleTr, String titleEn, String hint, int bookId) {
            this.id = id;
            this.titleAr = titleAr;
            this.titleTr = titleTr;
            this.titleEn = titleEn;
            this.hint = hint;
            this.bookId = bookId;
        }

        public int getBookId() {
            return bookId;
        }

        public String getHint() {
            return hint;
        }

        public String[] getHintAsArray() {
            // Returns null rather than an empty array when no hint is set; otherwise split drops
            // trailing empty pieces and keeps spaces, so "a,b," gives a and b, and "a, b" gives a
            // and " b".
            if(hint == null) return null;
            return hint.split(",");
        }

        public Integer getId() {
            return id;
        }

        public String getTitleAr() {
            return titleAr;
        }

        public String getTitleEn() {
            return titleEn;
        }

        public String getTitleTr() {
            return titleTr;
        }

        public boolean isRecap() {
            return isRecap;
        }

        public void setBookId(int bookId) {
            this.bookId = bookId;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setRecap(boolean recap) {
            isRecap = recap;
        }

        public void setTitleAr(String titleAr) {
            this.titleAr = titleAr;
        }

        public void setTitleEn(String titleEn) {
            this.titleEn = titleEn;
        }

        public void setTitleTr(String titleTr) {
            this.titleTr = titleTr;
        }
    }
}
