/*
 * Gson fills a Lesson from each element of a book's lessons array, and the constructor and
 * setBookId let code build or relabel one by hand.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

/**
 * One lesson of a book, as listed by FetchContent.
 */
public class Lesson {

    @SerializedName("id")
    private Integer id;
    @SerializedName("title")
    private String title;
    @SerializedName("bookId")
    private int bookId;
    /**
     * Stays false when the JSON has no isRecap key, and the constructor never sets it.
     */
    @SerializedName("isRecap")
    private boolean isRecap;


    public Lesson(Integer id, String title, int bookId) {
        this.id = id;
        this.title = title;
        this.bookId = bookId;
    }

    public int getBookId() {
        return bookId;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRecap() {
        return isRecap;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }
}
