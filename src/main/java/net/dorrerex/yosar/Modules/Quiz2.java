package net.dorrerex.yosar.Modules;

import c.d.b.v.c_2;

import java.util.ArrayList;
import java.util.List;

public class Quiz2 extends CommonModuleResponse {
    @c_2("data")
    private QuizData quizData;

    public QuizData getQuizData() {
        return quizData;
    }

    public class QuizData {
        @c_2("answeredQuestions")
        private Integer answeredQuestions;
        @c_2("correctAnswers")
        private Integer correctAnswers;
        @c_2("finishDate")
        private String finishDate;
        @c_2("id")
        private Integer id;
        @c_2("quizQuestions")
        private List<QuizQA> quizQAs=new ArrayList<>();
        @c_2("startDate")
        private String startDate;
        @c_2("totalQuestions")
        private Integer totalQuestions;
        @c_2("wrongAnswers")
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

        public class QuizQA{
            @c_2("question")
            private QuizQuestion quizQuestion;
            @c_2("answer")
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

            public class QuizQuestion{
                @c_2("id")
                private  Integer id;
                @c_2("title")
                private  String  title;
                @c_2("image")
                private  String  image;
                @c_2("video")
                private  String  video;
                @c_2("pdf")
                private String  pdf;
                @c_2("audio")
                private String  audio;
                @c_2("description")
                private String      description;
                @c_2("correctOption")
                private Integer  correctOption;
                @c_2("isBookmarked")
                private  boolean isBookmarked;
                @c_2("attachmentContent")
                private  Integer attachmentContent;
                @c_2("lessonId")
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
