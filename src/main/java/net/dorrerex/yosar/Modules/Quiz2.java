/*
 * Gson binding model for a quiz response. The JSON "data" object becomes a QuizData that holds the
 * attempt's counters, its start and finish text, and an array of question-and-answer pairs. Each
 * QuizQA pairs the user's answer with a nested QuizQuestion, which carries the question's text,
 * media links, correct option and bookmark flag. The classes are nested non-static, each inside
 * the type that contains it in the JSON. Their accessors read or replace fields directly, with no
 * checks or conversions.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Quiz2 extends CommonModuleResponse {
    /**
     * Only the "data" key of the response is bound here. Its object fills quizData, which stays
     * null when the key is absent or null.
     */
    @SerializedName("data")
    private QuizData quizData;

    public QuizData getQuizData() {
        return quizData;
    }

    /**
     * Holds one quiz attempt. The four counters are boxed Integers, so a count missing from the
     * JSON reads as null rather than 0, and a caller that unboxes one must check it first.
     */
    public class QuizData {
        @SerializedName("answeredQuestions")
        private Integer answeredQuestions;
        @SerializedName("correctAnswers")
        private Integer correctAnswers;
        /**
         * Kept as the raw JSON text, like startDate. Nothing in this model parses it as a date.
         */
        @SerializedName("finishDate")
        private String finishDate;
        @SerializedName("id")
        private Integer id;
        /**
         * Bound from the JSON key quizQuestions, where each element is one question together with
         * the answer given. The initializer gives an empty list to an instance built through its
         * constructor. A parsed array replaces that list, and setQuizQAs can swap in any other
         * list, including null.
         */
        @SerializedName("quizQuestions")
        private List<QuizQA> quizQAs=new ArrayList<>();
        @SerializedName("startDate")
        private String startDate;
        @SerializedName("totalQuestions")
        private Integer totalQuestions;
        @SerializedName("wrongAnswers")
        private Integer wrongAnswers;

        public Integer getAnsweredQuestions() {
            return answeredQuestions;
        }

        public Integer getCorrectAnswers() {
            return correctAnswers;
        }

        public String getFinishDate() {
            return finishDate;
        }

        public Integer getId() {
            return id;
        }

        /**
         * Returns the field itself, not a copy, so changes a caller makes to the list show up in
         * this object.
         */
        public List<QuizQA> getQuizQAs() {
            return quizQAs;
        }

        public String getStartDate() {
            return startDate;
        }

        public Integer getTotalQuestions() {
            return totalQuestions;
        }

        public Integer getWrongAnswers() {
            return wrongAnswers;
        }

        public void setAnsweredQuestions(Integer answeredQuestions) {
            this.answeredQuestions = answeredQuestions;
        }

        public void setCorrectAnswers(Integer correctAnswers) {
            this.correctAnswers = correctAnswers;
        }

        public void setFinishDate(String finishDate) {
            this.finishDate = finishDate;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setQuizQAs(List<QuizQA> quizQAs) {
            this.quizQAs = quizQAs;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public void setTotalQuestions(Integer totalQuestions) {
            this.totalQuestions = totalQuestions;
        }

        public void setWrongAnswers(Integer wrongAnswers) {
            this.wrongAnswers = wrongAnswers;
        }

        /**
         * One element of quizQuestions. The JSON key "answer" is stored as userAnswer and
         * "question" as quizQuestion. userAnswer is a boxed Integer, so it can come through as
         * null.
         */
        public class QuizQA{
            @SerializedName("question")
            private QuizQuestion quizQuestion;
            @SerializedName("answer")
            private Integer userAnswer;

            public QuizQuestion getQuizQuestion() {
                return quizQuestion;
            }

            public Integer getUserAnswer() {
                return userAnswer;
            }

            public void setQuizQuestion(QuizQuestion quizQuestion) {
                this.quizQuestion = quizQuestion;
            }

            public void setUserAnswer(Integer userAnswer) {
                this.userAnswer = userAnswer;
            }

            /**
             * Details of a single question. correctOption is a boxed Integer and is null when the
             * key is missing. isBookmarked is a primitive boolean and reads false in that case.
             */
            public class QuizQuestion{
                @SerializedName("id")
                private  Integer id;
                @SerializedName("title")
                private  String  title;
                /**
                 * image, video, pdf and audio are kept as plain strings with no validation. Each
                 * is null when the JSON omits it.
                 */
                @SerializedName("image")
                private  String  image;
                @SerializedName("video")
                private  String  video;
                @SerializedName("pdf")
                private String  pdf;
                @SerializedName("audio")
                private String  audio;
                @SerializedName("description")
                private String      description;
                @SerializedName("correctOption")
                private Integer  correctOption;
                /**
                 * Accessors are isBookmarked() and setBookmarked(), so the field's "is" prefix is
                 * not doubled in the method names.
                 */
                @SerializedName("isBookmarked")
                private  boolean isBookmarked;
                /**
                 * attachmentContent and lessonId are boxed, so they read as null when absent,
                 * unlike isBookmarked.
                 */
                @SerializedName("attachmentContent")
                private  Integer attachmentContent;
                @SerializedName("lessonId")
                private Integer    lessonId;

                public Integer getAttachmentContent() {
                    return attachmentContent;
                }

                public String getAudio() {
                    return audio;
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

                public boolean isBookmarked() {
                    return isBookmarked;
                }

                public void setAttachmentContent(Integer attachmentContent) {
                    this.attachmentContent = attachmentContent;
                }

                public void setAudio(String audio) {
                    this.audio = audio;
                }

                public void setBookmarked(boolean bookmarked) {
                    isBookmarked = bookmarked;
                }

                public void setCorrectOption(Integer correctOption) {
                    this.correctOption = correctOption;
                }

                public void setDescription(String description) {
                    this.description = description;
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
}
