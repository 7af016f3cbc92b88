/*
 * Models the content of one lesson from the data object: a lesson id plus four sections, main
 * content, exercises, supporting content and questions. Each section holds the same five lists,
 * four of SharedContent items grouped by media mix (single video, pdf and audio, image with pdf
 * and audio, image with video) and one of Link items. SharedContent also turns its bookmark flag
 * into a star drawable. All nested types are inner classes, so each instance is tied to an
 * enclosing LessonData, which in turn is tied to a LessonContent.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import net.dorrerex.yosar.R;

public class LessonContent extends CommonModuleResponse {

    @SerializedName("data")
    private LessonData lessonData = new LessonData();

    public LessonData getLessonData() {
        // Returns the held instance, so edits made through it change this response.
        return lessonData;
    }


    /**
     * Groups the lesson id with its four content sections; each section field stays null until set
     * or filled from JSON, unlike the lists inside the sections, which start empty.
     */
    public class LessonData {

        /**
         * Boxed id, null until set or read from the lessonId key.
         */
        @SerializedName("lessonId")
        private Integer lessonId;
        /**
         * The mainContent key fills this section; the field name differs from the key, so renaming
         * the field is harmless while changing the annotation stops it from being filled.
         */
        @SerializedName("mainContent")
        private MainLessonVideo mainLessonVideo;
        /**
         * Exercises and supporting content come from the exercises and supportingContent keys; as
         * with mainContent, a missing key leaves the section null, so callers must check before
         * reading its lists.
         */
        @SerializedName("exercises")
        private LessonExercises lessonExercises;
        @SerializedName("supportingContent")
        private LessonSupport lessonSupport;
        /**
         * The JSON key questions is read into a FromYosExams section, which has the same shape as
         * the other three.
         */
        @SerializedName("questions")
        private FromYosExams fromYosExams;


        /**
         * Getters return the section objects themselves, so list changes made through them are
         * visible from this LessonData.
         */
        public FromYosExams getFromYosExams() {
            return fromYosExams;
        }

        public LessonExercises getLessonExercises() {
            return lessonExercises;
        }

        public Integer getLessonId() {
            return lessonId;
        }

        public LessonSupport getLessonSupport() {
            return lessonSupport;
        }

        public MainLessonVideo getMainLessonVideo() {
            return mainLessonVideo;
        }

        /**
         * Setters swap whole sections, and any section may be left null.
         */
        public void setFromYosExams(FromYosExams fromYosExams) {
            this.fromYosExams = fromYosExams;
        }

        public void setLessonExercises(LessonExercises lessonExercises) {
            this.lessonExercises = lessonExercises;
        }

        public void setLessonId(Integer lessonId) {
            this.lessonId = lessonId;
        }

        public void setLessonSupport(LessonSupport lessonSupport) {
            this.lessonSupport = lessonSupport;
        }

        public void setMainLessonVideo(MainLessonVideo mainLessonVideo) {
            this.mainLessonVideo = mainLessonVideo;
        }


        /**
         * A titled entry with id and description, listed under the links key of each section.
         */
        public class Link {

            @SerializedName("id")
            private Integer id;
            @SerializedName("title")
            private String title;
            @SerializedName("description")
            private String description;


            public String getDescription() {
                return description;
            }

            public Integer getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public void setId(Integer id) {
                this.id = id;
            }

            public void setTitle(String title) {
                this.title = title;
            }

        }


        // this merges all the types of the main content of the lesson
        public class MainLessonVideo {

            /**
             * All five lists start empty, so a section parsed without some keys still returns
             * empty lists; the same key names are used in LessonExercises, LessonSupport and
             * FromYosExams.
             */
            @SerializedName("singleVideo")
            private List<SharedContent> singleVideoList = new ArrayList<>();
            @SerializedName("pdfAndAudio")
            private List<SharedContent> pdfAndAudioList = new ArrayList<>();
            @SerializedName("imagePdfAndAudio")
            private List<SharedContent> imagePdfAndAudioList = new ArrayList<>();
            @SerializedName("imageVideo")
            private List<SharedContent> imageVideoList = new ArrayList<>();
            @SerializedName("links")
            private List<Link> linksList = new ArrayList<>();


            public List<SharedContent> getImagePdfAndAudioList() {
                return imagePdfAndAudioList;
            }

            public List<SharedContent> getImageVideoList() {
                return imageVideoList;
            }

            /**
             * Getters hand back the live lists, so changes made through them alter this section
             * directly.
             */
            public List<Link> getLinksList() {
                return linksList;
            }

            public List<SharedContent> getPdfAndAudioList() {
                return pdfAndAudioList;
            }

            public List<SharedContent> getSingleVideoList() {
                return singleVideoList;
            }

            /**
             * Setters replace the whole list reference and accept null, after which the matching
             * getter returns null.
             */
            public void setImagePdfAndAudioList(List<SharedContent> imagePdfAndAudioList) {
                this.imagePdfAndAudioList = imagePdfAndAudioList;
            }

            public void setImageVideoList(List<SharedContent> imageVideoList) {
                this.imageVideoList = imageVideoList;
            }

            public void setLinksList(List<Link> linksList) {
                this.linksList = linksList;
            }

            public void setPdfAndAudioList(List<SharedContent> pdfAndAudioList) {
                this.pdfAndAudioList = pdfAndAudioList;
            }

            public void setSingleVideoList(List<SharedContent> singleVideoList) {
                this.singleVideoList = singleVideoList;
            }

        }



        // this merges all the types of the exercises of the lesson
        public class LessonExercises {

            /**
             * Same five keys and empty starting lists as MainLessonVideo; the getters and setters
             * behave the same way.
             */
            @SerializedName("singleVideo")
            private List<SharedContent> singleVideoList = new ArrayList<>();
            @SerializedName("pdfAndAudio")
            private List<SharedContent> pdfAndAudioList = new ArrayList<>();
            @SerializedName("imagePdfAndAudio")
            private List<SharedContent> imagePdfAndAudioList = new ArrayList<>();
            @SerializedName("imageVideo")
            private List<SharedContent> imageVideoList = new ArrayList<>();
            @SerializedName("links")
            private List<Link> linksList = new ArrayList<>();


            /**
             * Accessors mirror those of MainLessonVideo: live lists out, whole lists in.
             */
            public List<SharedContent> getImagePdfAndAudioList() {
                return imagePdfAndAudioList;
            }

            public List<SharedContent> getImageVideoList() {
                return imageVideoList;
            }

            public List<Link> getLinksList() {
                return linksList;
            }

            public List<SharedContent> getPdfAndAudioList() {
                return pdfAndAudioList;
            }

            public List<SharedContent> getSingleVideoList() {
                return singleVideoList;
            }

            public void setImagePdfAndAudioList(List<SharedContent> imagePdfAndAudioList) {
                this.imagePdfAndAudioList = imagePdfAndAudioList;
            }

            public void setImageVideoList(List<SharedContent> imageVideoList) {
                this.imageVideoList = imageVideoList;
            }

            public void setLinksList(List<Link> linksList) {
                this.linksList = linksList;
            }

            public void setPdfAndAudioList(List<SharedContent> pdfAndAudioList) {
                this.pdfAndAudioList = pdfAndAudioList;
            }

            public void setSingleVideoList(List<SharedContent> singleVideoList) {
                this.singleVideoList = singleVideoList;
            }
        }


        // this merges all the types of the support content of the lesson
        public class LessonSupport {

            /**
             * Supporting-content section, with the same five keys, empty starting lists and
             * accessors as MainLessonVideo.
             */
            @SerializedName("singleVideo")
            private List<SharedContent> singleVideoList = new ArrayList<>();
            @SerializedName("pdfAndAudio")
            private List<SharedContent> pdfAndAudioList = new ArrayList<>();
            @SerializedName("imagePdfAndAudio")
            private List<SharedContent> imagePdfAndAudioList = new ArrayList<>();
            @SerializedName("imageVideo")
            private List<SharedContent> imageVideoList = new ArrayList<>();
            @SerializedName("links")
            private List<Link> linksList = new ArrayList<>();


            /**
             * Accessors mirror those of MainLessonVideo: live lists on get, whole replacements on
             * set.
             */
            public List<SharedContent> getImagePdfAndAudioList() {
                return imagePdfAndAudioList;
            }

            public List<SharedContent> getImageVideoList() {
                return imageVideoList;
            }

            public List<Link> getLinksList() {
                return linksList;
            }

            public List<SharedContent> getPdfAndAudioList() {
                return pdfAndAudioList;
            }

            public List<SharedContent> getSingleVideoList() {
                return singleVideoList;
            }

            public void setImagePdfAndAudioList(List<SharedContent> imagePdfAndAudioList) {
                this.imagePdfAndAudioList = imagePdfAndAudioList;
            }

            public void setImageVideoList(List<SharedContent> imageVideoList) {
                this.imageVideoList = imageVideoList;
            }

            public void setLinksList(List<Link> linksList) {
                this.linksList = linksList;
            }

            public void setPdfAndAudioList(List<SharedContent> pdfAndAudioList) {
                this.pdfAndAudioList = pdfAndAudioList;
            }

            public void setSingleVideoList(List<SharedContent> singleVideoList) {
                this.singleVideoList = singleVideoList;
            }

        }


        // this merges all the types of the question content of the lesson
        public class FromYosExams {

            /**
             * Questions section, filled from the questions key of LessonData, with the same five
             * lists as the other sections.
             */
            @SerializedName("singleVideo")
            private List<SharedContent> singleVideoList = new ArrayList<>();
            @SerializedName("pdfAndAudio")
            private List<SharedContent> pdfAndAudioList = new ArrayList<>();
            @SerializedName("imagePdfAndAudio")
            private List<SharedContent> imagePdfAndAudioList = new ArrayList<>();
            @SerializedName("imageVideo")
            private List<SharedContent> imageVideoList = new ArrayList<>();
            @SerializedName("links")
            private List<Link> linksList = new ArrayList<>();


            /**
             * Accessors mirror those of MainLessonVideo: live lists on get, whole replacements on
             * set.
             */
            public List<SharedContent> getImagePdfAndAudioList() {
                return imagePdfAndAudioList;
            }

            public List<SharedContent> getImageVideoList() {
                return imageVideoList;
            }

            public List<Link> getLinksList() {
                return linksList;
            }

            public List<SharedContent> getPdfAndAudioList() {
                return pdfAndAudioList;
            }

            public List<SharedContent> getSingleVideoList() {
                return singleVideoList;
            }

            public void setImagePdfAndAudioList(List<SharedContent> imagePdfAndAudioList) {
                this.imagePdfAndAudioList = imagePdfAndAudioList;
            }

            public void setImageVideoList(List<SharedContent> imageVideoList) {
                this.imageVideoList = imageVideoList;
            }

            public void setLinksList(List<Link> linksList) {
                this.linksList = linksList;
            }

            public void setPdfAndAudioList(List<SharedContent> pdfAndAudioList) {
                this.pdfAndAudioList = pdfAndAudioList;
            }

            public void setSingleVideoList(List<SharedContent> singleVideoList) {
                this.singleVideoList = singleVideoList;
            }

        }


        /**
         * One media item inside a section list: its ids, title, description, media strings, book
         * and lesson ids, an optional correct option, and free and bookmarked flags.
         */
        public class SharedContent  {

            /**
             * Boxed id, null when absent; compare ids with equals, since two Integer objects
             * outside the small cached range are not the same reference.
             */
            @SerializedName("id")
            private Integer id;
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
            /**
             * lessonId and bookId link the item to its lesson and book; both are boxed and may be
             * null.
             */
            @SerializedName("lessonId")
            private Integer lessonId;
            @SerializedName("bookId")
            private Integer bookId;
            @SerializedName("attachmentContent")
            private Integer attachmentContent;
            /**
             * Boxed, so it stays null when the item carries no correctOption key.
             */
            @SerializedName("correctOption")
            private Integer correctOption;
            @SerializedName("description")
            private String description;
            /**
             * Primitives, so a missing isFree or isBookmarked key leaves them false.
             */
            @SerializedName("isFree")
            private boolean isFree;
            @SerializedName("isBookmarked")
            private boolean isBookmarked;

            /**
             * Not annotated and only holds the last drawable chosen; both image getters overwrite
             * it from isBookmarked before returning it.
             */
            private int imageResourceId;


            /**
             * attachmentContent is a boxed number and stays null when the key is absent.
             */
            public Integer getAttachmentContent() {
                return attachmentContent;
            }

            public String getAudio() {
                return audio;
            }

            public Integer getBookId() {
                return bookId;
            }

            /**
             * Reads the bookmark flag that both star getters use.
             */
            public boolean isBookmarked() {
                return isBookmarked;
            }

            public Integer getCorrectOption() {
                return correctOption;
            }

            public String getDescription() {
                return description;
            }

            public Integer getId() {
                return id;
            }

            public String getImage() {
                return image;
            }

            public int getImageResourceId() {
                // Recomputed on every call, so a change through setBookmarked shows at once:
                // bookmarked gives the golden star, otherwise the white outlined star.
                imageResourceId = isBookmarked ? R.drawable.ic_star_golden_24dp : R.drawable.ic_star_border_white_24dp;
                return imageResourceId;
            }

            public int getImageResourceIdForFromYosExams() {
                // Same rule as getImageResourceId, except an unbookmarked item gets the black
                // outlined star instead of the white one; a bookmarked item gets the golden star
                // from either method.
                imageResourceId = isBookmarked ? R.drawable.ic_star_golden_24dp : R.drawable.ic_star_border_black_24dp;
                return imageResourceId;
            }

            public Integer getLessonId() {
                return lessonId;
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

            public boolean isFree() {
                return isFree;
            }

            public void setAttachmentContent(Integer attachmentContent) {
                this.attachmentContent = attachmentContent;
            }

            public void setAudio(String audio) {
                this.audio = audio;
            }

            public void setBookId(Integer bookId) {
                this.bookId = bookId;
            }

            /**
             * Changes only the flag; the star drawable follows on the next call to either image
             * getter.
             */
            public void setBookmarked(boolean bookmarked) {
                isBookmarked = bookmarked;
            }

            public void setCorrectOption(Integer correctOption) {
                this.correctOption = correctOption;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            /**
             * Setters only store values; none of them updates imageResourceId, which is derived on
             * read.
             */
            public void setFree(boolean free) {
                isFree = free;
            }

            public void setId(Integer id) {
                this.id = id;
            }

            public void setImage(String image) {
                this.image = image;
            }

            public void setLessonId(Integer lessonId) {
                this.lessonId = lessonId;
            }

            public void setPdf(String pdf) {
                this.pdf = pdf;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setVideo(String video) {
                this.video = video;
            }

        }

    }

}
