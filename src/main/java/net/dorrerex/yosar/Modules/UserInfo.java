/*
 * Gson model for a user profile response. The "data" object becomes a UserData holding identity,
 * contact details, points, status flags, a performance summary and a subscription summary.
 * PerformanceSummury nests per-book and per-date quiz averages. SubscriptionSummary holds used and
 * upcoming counts plus expired and active orders as Transaction objects. UserData can also be
 * built by hand from a phone number, name, email and optional photo.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserInfo extends CommonModuleResponse {
    /**
     * Filled from the "data" key; stays null when the response has none.
     */
    @SerializedName("data")
    private UserData userData;

    public UserData getUserData() {
        return userData;
    }

    /**
     * Static nested, so it can be created without a UserInfo instance, as its public constructors
     * allow. Fields with no matching JSON key keep their defaults: null for object and boxed
     * fields, false for the two primitive booleans.
     */
    public static class UserData{
        @SerializedName("displayName")
        private String displayName;
        @SerializedName("email")
        private String email;
        /**
         * JSON key profilePhoto is stored as userPhoto. Likewise points, createdDate and
         * emailConfirmed are stored as userPoints, createdAt and isEmailConfirmed.
         */
        @SerializedName("profilePhoto")
        private String userPhoto;
        @SerializedName("phoneNumber")
        private String phoneNumber;
        /**
         * The user id is a String, while the ids in the quiz and transaction models are numbers.
         */
        @SerializedName("id")
        private String id;
        @SerializedName("points")
        private Integer userPoints;
        /**
         * Boxed Boolean, so getActive() returns null when the key is absent, and unboxing it
         * without a check throws.
         */
        @SerializedName("isActive")
        private Boolean isActive;
        @SerializedName("createdDate")
        private String createdAt;
        @SerializedName("emailConfirmed")
        private Boolean isEmailConfirmed;
        /**
         * Gender arrives as a number; this class has no mapping from it to a label.
         */
        @SerializedName("gender")
        private Integer gender;
        /**
         * The annotation must match the JSON spelling performanceSummery exactly, as the one for
         * subscriptionSummery must; otherwise the nested object stays null.
         */
        @SerializedName("performanceSummery")
        private PerformanceSummury performanceSummury;
        @SerializedName("isPremium")
        private boolean isPremium;
        @SerializedName("subscriptionSummery")
        private SubscriptionSummary subscriptionSummary;
        @SerializedName("showSubscriptionInfo")
        private boolean showSubscriptionInfo;


        /**
         * Fills only phone, name and email; every other field keeps its default.
         */
        public UserData(String phoneNumber,String displayName,String email) {
            this.phoneNumber=phoneNumber;
            this.displayName=displayName;
            this.email=email;
        }

        /**
         * Same as the three-argument constructor, plus userPhoto.
         */
        public UserData(String phoneNumber,String displayName,String email,String userPhoto) {
            this.phoneNumber=phoneNumber;
            this.displayName=displayName;
            this.email=email;
            this.userPhoto=userPhoto;
        }

        /**
         * No-argument constructor; Gson can use it to create UserData before filling fields from
         * JSON.
         */
        public UserData() {
        }

        public Boolean getActive() {
            return isActive;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getEmail() {
            return email;
        }

        public Boolean getEmailConfirmed() {
            return isEmailConfirmed;
        }

        public Integer getGender() {
            return gender;
        }

        public String getId() {
            return id;
        }

        public PerformanceSummury getPerformanceSummury() {
            return performanceSummury;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public SubscriptionSummary getSubscriptionSummary() {
            return subscriptionSummary;
        }

        public String getUserPhoto() {
            return userPhoto;
        }

        public Integer getUserPoints() {
            return userPoints;
        }

        public boolean isPremium() {
            return isPremium;
        }

        public boolean isShowSubscriptionInfo() {
            return showSubscriptionInfo;
        }

        public void setActive(Boolean active) {
            isActive = active;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setEmailConfirmed(Boolean emailConfirmed) {
            isEmailConfirmed = emailConfirmed;
        }

        public void setGender(Integer gender) {
            this.gender = gender;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setPerformanceSummury(PerformanceSummury performanceSummury) {
            this.performanceSummury = performanceSummury;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public void setPremium(boolean premium) {
            isPremium = premium;
        }

        public void setShowSubscriptionInfo(boolean showSubscriptionInfo) {
            this.showSubscriptionInfo = showSubscriptionInfo;
        }

        public void setUserPhoto(String userPhoto) {
            this.userPhoto = userPhoto;
        }

        public void setUserPoints(Integer userPoints) {
            this.userPoints = userPoints;
        }

        /**
         * Holds a level as text, an overall average percent and a completed quiz count as boxed
         * Integers, and two breakdown lists. The lists start empty for an instance built through
         * its constructor, and parsed arrays or the setters replace them.
         */
        public class PerformanceSummury{
            @SerializedName("level")
            private String level;
            @SerializedName("averagePercent")
            private Integer averagePercent;
            @SerializedName("completedQuizCount")
            private Integer completedQuizCount;
            @SerializedName("booksPerformance")
            private List<BooksPerformance> booksPerformanceList=new ArrayList<>();
            /**
             * The JSON key is spelled quizesPerformance, with one z, and the annotation must keep
             * that spelling to bind the list.
             */
            @SerializedName("quizesPerformance")
            private List<QuizzesPerformance> quizzesPerformanceList=new ArrayList<>();

            public Integer getAveragePercent() {
                return averagePercent;
            }

            public List<BooksPerformance> getBooksPerformanceList() {
                return booksPerformanceList;
            }

            public Integer getCompletedQuizCount() {
                return completedQuizCount;
            }

            public String getLevel() {
                return level;
            }

            public List<QuizzesPerformance> getQuizzesPerformanceList() {
                return quizzesPerformanceList;
            }

            public void setAveragePercent(Integer averagePercent) {
                this.averagePercent = averagePercent;
            }

            public void setBooksPerformanceList(List<BooksPerformance> booksPerformanceList) {
                this.booksPerformanceList = booksPerformanceList;
            }

            public void setCompletedQuizCount(Integer completedQuizCount) {
                this.completedQuizCount = completedQuizCount;
            }

            public void setLevel(String level) {
                this.level = level;
            }

            public void setQuizzesPerformanceList(List<QuizzesPerformance> quizzesPerformanceList) {
                this.quizzesPerformanceList = quizzesPerformanceList;
            }

            /**
             * Average percent for one book, identified by bookId; both values are null when their
             * keys are absent.
             */
            public class BooksPerformance{
                @SerializedName("bookId")
                private Integer bookId;
                @SerializedName("averagePercent")
                private Integer averagePercent;

                public Integer getAveragePercent() {
                    return averagePercent;
                }

                public Integer getBookId() {
                    return bookId;
                }

                public void setAveragePercent(Integer averagePercent) {
                    this.averagePercent = averagePercent;
                }

                public void setBookId(Integer bookId) {
                    this.bookId = bookId;
                }
            }
            /**
             * Average percent attached to a date, which is kept as text and never parsed here.
             */
            public class QuizzesPerformance {
                @SerializedName("averagePercent")
                private Integer averagePercent;
                @SerializedName("date")
                private String  date;

                public Integer getAveragePercent() {
                    return averagePercent;
                }

                public String getDate() {
                    return date;
                }

                public void setAveragePercent(Integer averagePercent) {
                    this.averagePercent = averagePercent;
                }

                public void setDate(String date) {
                    this.date = date;
                }
            }
        }
        /**
         * Static nested with an implicit no-argument constructor, so the list initializers run
         * when it is created. A missing order array therefore leaves an empty list rather than
         * null.
         */
        public static class SubscriptionSummary{
            /**
             * JSON keys used and upcoming map to primitive ints, so a missing count reads as 0.
             */
            @SerializedName("used")
            private int daysUsed;
            @SerializedName("upcoming")
            private int daysRemaining;
            @SerializedName("expiredOrders")
            private List<Transaction> expiredSubscriptions=new ArrayList<>();
            @SerializedName("activeOrders")
            private List<Transaction> activeSubscriptions=new ArrayList<>();

            public int getDaysRemaining() {
                return daysRemaining;
            }

            public int getDaysUsed() {
                return daysUsed;
            }

            /**
             * Returns the list itself. There is no setter, so the contents can change only through
             * this reference.
             */
            public List<Transaction> getExpiredSubscriptions() {
                return expiredSubscriptions;
            }

            /**
             * Returns the list read from the activeOrders key, so "upcoming" here and "active" in
             * the field name refer to the same data.
             */
            public List<Transaction> getUpcomingSubscriptions() {
                return activeSubscriptions;
            }
        }
    }
}
