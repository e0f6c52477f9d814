/*
 * Carries the settings for one ad request (VR flag, loaded VR device name and ad payload), built
 * either from a JSON string or from a Parcel so it can be passed as an Intent extra. The Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.gartalin.vire_library;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdSettings implements Parcelable {
    private final static String TAG = "VIRE_AdSettings";

    /// VR mode is enabled for this user.
    public boolean vrEnabled = true;

    /// set 'oculus' if playing a vr-ad
    public String vrLoadedDeviceName = null;

    public static final Creator<AdSettings> CREATOR = new Creator<AdSettings>() {
        @Override
        public AdSettings createFromParcel(Parcel in) {
            return new AdSettings(in);
        }

        @Override
        public AdSettings[] newArray(int size) {
            return new AdSettings[size];
        }
    };

    /// The ad data we'll show
    String adData = null;

    /**
     * Reads in the exact order writeToParcel writes: flag byte, adData, then device name;
     * reordering either side swaps the two strings.
     */
    protected AdSettings(Parcel in) {
        vrEnabled = in.readByte() != 0;
        adData = in.readString();
        vrLoadedDeviceName = in.readString();
    }

    /**
     * If the JSON is malformed, the exception is only printed and the fields keep their defaults:
     * vrEnabled true, the others null.
     */
    public AdSettings(String jsonString) {
        try {
            JSONObject o = new JSONObject(jsonString);
            adData = o.optString("adData");
            // A missing key keeps VR enabled.
            vrEnabled = o.optBoolean("vrEnabled", true);
            vrLoadedDeviceName = o.optString("vrLoadedDeviceName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean becomes one byte, 1 or 0, which the Parcel constructor reads back as nonzero
        // meaning true.
        dest.writeByte((byte) (vrEnabled ? 1 : 0));
        dest.writeString(adData);
        dest.writeString(vrLoadedDeviceName);
    }
}
