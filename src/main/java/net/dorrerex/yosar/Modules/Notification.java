/*
 * Models a notification list response: Gson reads the data array into Data items holding an id,
 * title, text and two timestamp strings, and each Data can be passed between Android components as
 * a Parcelable. The date getters trim timestamps to the part before T.
 */
package net.dorrerex.yosar.Modules;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Notification extends CommonModuleResponse {

    @SerializedName("data")
    private ArrayList<Data> dataList;


    public ArrayList<Data> getDataList() {
        return dataList;
    }


    /**
     * writeToParcel and readFromParcel use the same field order, id then title, body, view date
     * and create date; changing one without the other misreads every later field.
     */
    public static class Data implements Parcelable {

        @SerializedName("id")
        private int id;
        @SerializedName("title")
        private String title;
        @SerializedName("text")
        private String body;
        @SerializedName("viewDate")
        private String viewDate;
        @SerializedName("createdDate")
        private String createDate;

        // Constructor for when we want to produce a Data
        public Data(Parcel in) {
            readFromParcel(in);
        }

        public String getBody() {
            return body;
        }

        public String getCreateDate() {
            // Keeps the text before the first T, so 12T34 gives 12; createDate must be non-null.
            return createDate.split("T")[0];
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getViewDate() {
            // Same trimming as getCreateDate, but a null viewDate is returned as null.
            return viewDate != null ? viewDate.split("T")[0] : viewDate;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(title);
            dest.writeString(body);
            dest.writeString(viewDate);
            dest.writeString(createDate);
        }

        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {

            @Override
            public Data createFromParcel(Parcel parcel) {
                return new Data(parcel);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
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
            // Must mirror writeToParcel: one int, then four strings.
            id = in.readInt();
            title = in.readString();
            body = in.readString();
            viewDate = in.readString();
            createDate = in.readString();
        }
    }

}
