/*
 * Carries one book's display data, filled by Gson from the JSON keys author, description, photo,
 * price, title and url, and passed between Android components as a Parcelable. writeToParcel and
 * readFromParcel move six string fields in one fixed order, and CREATOR rebuilds a Book through
 * the Parcel constructor.
 */
package net.dorrerex.yosar.Modules;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Book implements Parcelable {

    @SerializedName("author")
    private String bookAuthor;
    @SerializedName("description")
    private String bookDescription;
    @SerializedName("photo")
    private String bookImg;
    @SerializedName("price")
    private String bookPrice;
    @SerializedName("title")
    private String bookTitle;
    /**
     * Has no SerializedName, so Gson matches it to the JSON key id by field name; it is set
     * through setId and is not written to or read from a Parcel, so a Book rebuilt from a Parcel
     * has a null id.
     */
    private Integer id;
    @SerializedName("url")
    private String websiteUrl;

    // Constructor for when we want to produce a Book
    public Book(Parcel in){
        readFromParcel(in);
    }

    /**
     * Leaves id and websiteUrl null, since neither is a parameter.
     */
    public Book(String bookTitle, String bookPrice, String bookAuthor, String bookImg, String bookDescription){
        this.bookTitle = bookTitle;
        this.bookPrice = bookPrice;
        this.bookAuthor = bookAuthor;
        this.bookImg = bookImg;
        this.bookDescription = bookDescription;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public String getBookDescription() {
        return bookDescription;
    }

    public String getBookImg() {
        return bookImg;
    }

    public String getBookPrice() {
        return bookPrice;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public Integer getId() {
        return id;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    /**
     * Returns 0 because the parcel holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order title, price, author, image, description, url must match readFromParcel,
        // because a Parcel is read back strictly in sequence.
        dest.writeString(bookTitle);
        dest.writeString(bookPrice);
        dest.writeString(bookAuthor);
        dest.writeString(bookImg);
        dest.writeString(bookDescription);
        dest.writeString(websiteUrl);
    }

    public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>(){

        @Override
        public Book createFromParcel(Parcel parcel) {
            return new Book(parcel);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };

    /**
     *
     * Called from the constructor to create this
     * object from a parcel.
     *
     * @param in parcel from which to re-create object
     */
    public void readFromParcel(Parcel in) {
        // Reads in the same order writeToParcel wrote; swapping two lines would silently swap
        // those two fields.
        bookTitle = in.readString();
        bookPrice = in.readString();
        bookAuthor = in.readString();
        bookImg = in.readString();
        bookDescription = in.readString();
        websiteUrl = in.readString();
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
