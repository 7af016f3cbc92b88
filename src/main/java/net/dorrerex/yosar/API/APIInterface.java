/*
 * Declares the app's HTTP endpoints, and Retrofit generates their implementation at runtime. They
 * cover account creation, login and token refresh, content and lesson fetching, notifications,
 * bookmarks, profile and password changes, contact messages and quizzes. Each method returns an
 * unexecuted Call whose JSON body the configured converter maps onto the model class in its type
 * parameter, except openPdfFile, which returns the raw ResponseBody. Protected endpoints take the
 * complete Authorization header value as a String argument. The language travels either as a
 * per-call accept-language argument or as a fixed ar header on the banner and quiz methods.
 */
package net.dorrerex.yosar.API;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import java.util.List;

import net.dorrerex.yosar.Modules.AD;
import net.dorrerex.yosar.Modules.AllContentData;
import net.dorrerex.yosar.Modules.Answer;
import net.dorrerex.yosar.Modules.ChangePassword;
import net.dorrerex.yosar.Modules.CommonResponse;
import net.dorrerex.yosar.Modules.ContactUsMessage;
import net.dorrerex.yosar.Modules.Favorite;
import net.dorrerex.yosar.Modules.HowTo;
import net.dorrerex.yosar.Modules.LessonContent;
import net.dorrerex.yosar.Modules.LoginResponse;
import net.dorrerex.yosar.Modules.Notification;
import net.dorrerex.yosar.Modules.OCRLessonsData;
import net.dorrerex.yosar.Modules.Publisher;
import net.dorrerex.yosar.Modules.Quiz2;
import net.dorrerex.yosar.Modules.SupportedVersions;
import net.dorrerex.yosar.Modules.User;
import net.dorrerex.yosar.Modules.UserInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface APIInterface {

    /**
     * Create User
     */
    @Headers({"Content-Type:application/json"})
    @POST("api/v1/Account")
    Call<CommonResponse> createUser(@Body User user);

    /**
     * get advertising banners
     */
    @Headers({"accept-language:ar"})
    @GET("/api/v1/Content/Banners")
    Call<AD> getAdvertisingData();


    /**
     * get all content data
     */
    @POST("/api/v1/Content/FetchContent")
    Call<AllContentData> getAllContentData(@Header("accept-language") String language);

    /**
     * Confirm Email
     */
    @Headers({"Content-Type:application/json"})
    @POST("api/v1/Account/Confirm")
    Call<CommonResponse> confirmEmail(@Body User user);

    /**
     * get  "HowTo" data
     */
    @GET("/api/v1/Content/HowTos")
    Call<HowTo> getHowToData(@Header("accept-language") String language);


    /**
     * get Publisher data
     */
    @GET("/api/v1/Content/PublishersAndBooks")
    Call<Publisher> getPublisherData(@Header("accept-language") String language);

    /**
     * Log in
     */
    @Headers({"Content-Type:application/x-www-form-urlencoded"})
    @POST("connect/token")
    @FormUrlEncoded
    Call<LoginResponse> logIn(@Field("username") String username,
                              @Field("password") String password,
                              @Field("grant_type") String grantType,
                              @Field("scope") String scope,
                              @Query("deviceId") String deviceId
    );

    /**
     * Google & Facebook Login
     */
    @Headers({"Content-Type:application/x-www-form-urlencoded"})
    @POST("connect/token")
    @FormUrlEncoded
    Call<LoginResponse> logInGoogleAndFacebook(
            @Field("grant_type") String grantType,
            @Field("access_token") String accessToken,
            @Field("scope") String scope);


    /**
     * get OCR lessons data
     */
    @POST("/api/v1/Content/Orc")
    Call<OCRLessonsData> getOCRLessonsData();


    /**
     * get Real Access Token
     */
    @Headers({"Content-Type:application/x-www-form-urlencoded"})
    @POST("connect/token")
    @FormUrlEncoded
    Call<LoginResponse> getRealAccessToken(@Field("grant_type") String grantType,
                                           @Field("refresh_token") String refreshToken, @Query("deviceId") String deviceId
    );

    /**
     * to set Users language
     */
    @POST("/api/v1/Account/SetLang/{lang}")
    Call<CommonResponse> setUserLang(@Header("Authorization") String authorization,
                                     @Path("lang") String lang);

    /**
     * get supported app versions
     */
    @GET("/api/SupportedBuilds")
    Call<SupportedVersions> getSupportedVersions();

    /**
     * get User info
     */
    @GET("api/v1/Account")
    Call<UserInfo> getUserInfo(@Header("Authorization") String authorization);

    /**
     * get User subscription summary
     */
    @GET("api/v1/Account")
    Call<UserInfo> getUserSubscriptionSummary(@Header("Authorization") String accessToken,
                                              @Header("accept-language")String language);

    /**
     * get notifications
     */
    @GET("api/v1/Notifications/Get/{page}")
    Call<Notification> getNotifications(
            @Header("Authorization") String authorization,
            @Header("accept-language") String language,
            @Path("page") Integer pageNumber
    );

    /**
     * mark notification as read
     */
    @GET("/api/v1/Notifications/View/{Id}")
    Call<CommonResponse> markNotificationAsRead(@Header("Authorization") String authorization,
                                                @Path("Id") Integer Id);
    /**
     * count of Unseen Notification Count
     */
    @GET("/api/v1/Notifications/Count")
    Call<CommonResponse> getUnReadNotificationCount(@Header("Authorization") String authorization);

    /**
     * get PDF file content
     */
    @GET
    Call<ResponseBody> openPdfFile(@Url String fileUrl);

    /**
     * get user favorites
     */
    @Headers({"Content-Type:application/json"})
    @POST("/api/v1/Content/GetBookmarks")
    Call<Favorite> getUserFavorites(@Header("Authorization") String authorization,
                                    @Header("accept-language") String language);

    /**
     * set book marks
     */
    @POST("api/v1/Content/BookmarkAttachment/{id}")
    Call<CommonResponse> setBookMark(@Header("Authorization") String authorization, @Path("id") Integer id);

    /**
     * delete book marks
     */
    @POST("/api/v1/Content/UnbookmarkAttachment/{id}")
    Call<CommonResponse> deleteBookMark(@Header("Authorization") String authorization, @Path("id") Integer id);

    /**
     * update user info
     */
    @Headers({"Content-Type:application/json"})
    @POST("api/v1/Account/UpdateUser")
    Call<CommonResponse> updateUserInfo(@Header("Authorization") String authorization,
                                        @Body UserInfo.UserData user);

    /**
     * upload an image to changing user photo
     */
    @Multipart
    @POST("api/Services/SaveUploaded")
    Call<CommonResponse> uploadUserPhoto(@Header("Authorization") String authorization,
                                         @Part MultipartBody.Part photo, @Part("name") RequestBody description);

    /**
     * ContactUS
     */
    @Headers({"Content-Type:application/json"})
    @POST("api/v1/Contact/Create")
    Call<CommonResponse> contactUsMessage(@Body ContactUsMessage message);

    /**
     * to change Password
     */
    @Headers({"Content-Type:application/json"})
    @POST("api/v1/Account/ChangePassword")
    Call<CommonResponse> changePassword(@Header("Authorization") String authorization, @Body ChangePassword password);

    /**
     * to forget Password
     */
    @Headers({"Content-Type:application/json"})
    @POST("api/v1/Account/ForgetPassword")
    Call<CommonResponse> forgetPassword(@Body User user);

    /**
     * to reset Password
     */
    @Headers({"Content-Type:application/json"})
    @POST("api/v1/Account/ResetPassword")
    Call<CommonResponse> resetPassword(@Body User user);

    /**
     * get Lesson Contents
     */
    @POST("api/v1/content/FetchLessonContent/{id}")
    Call<LessonContent> getAuthorizedLessonContent(@Header("Authorization") String authorization,
                                         @Header("accept-language") String language,
                                         @Path("id") Integer topicId);

    /**
     * to start a quiz
     */
    @Headers({"accept-language:ar"})
    @POST("/api/v1/Quizzes")
    Call<Quiz2> startQuiz(@Header("Authorization") String authorization);

    /**
     * get quiz details
     */
    @Headers({"accept-language:ar"})
    @GET("/api/v1/Quizzes/{id}")
    Call<Quiz2> getQuizDetails(@Header("Authorization") String authorization,
                                          @Path("id") Integer QID);

    /**
     * send answers
     */
    @Headers({"accept-language:ar"})
    @POST("/api/v1/Quizzes/Answer/{id}")
    Call<CommonResponse> sentQuizAnswers(@Header("Authorization") String authorization,
                                              @Path("id") Integer quizId,
                                              @Body List<Answer> answersList);
}
