/*
 * Holds two strings that Gson fills from the JSON keys "topCountries" and "topDevices", and
 * carries them between Android components as a Parcelable. The parcel constructor and
 * writeToParcel must handle the fields in the same order, because a parcel is read back in the
 * order it was written.
 */
package com.obralix.ringtonefree.forphone.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ClassifyUsers implements Parcelable {

    @SerializedName("topCountries")
    @Expose
    private String topCountries;
    @SerializedName("topDevices")
    @Expose
    private String topDevices;

    /**
     * Reads topCountries and then topDevices, matching the write order in writeToParcel. Swapping
     * either order would put each value into the other field.
     */
    protected ClassifyUsers(Parcel in) {
        topCountries = in.readString();
        topDevices = in.readString();
    }

    /**
     * Parcelable needs this static field so Android can rebuild instances from a parcel and create
     * typed arrays of them.
     */
    public static final Creator<ClassifyUsers> CREATOR = new Creator<ClassifyUsers>() {
        @Override
        public ClassifyUsers createFromParcel(Parcel in) {
            return new ClassifyUsers(in);
        }

        @Override
        public ClassifyUsers[] newArray(int size) {
            return new ClassifyUsers[size];
        }
    };

    public String getTopCountries() {
        return topCountries;
    }

    public void setTopCountries(String topCountries) {
        this.topCountries = topCountries;
    }

    public String getTopDevices() {
        return topDevices;
    }

    public void setTopDevices(String topDevices) {
        this.topDevices = topDevices;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(topCountries);
        parcel.writeString(topDevices);
    }
}
