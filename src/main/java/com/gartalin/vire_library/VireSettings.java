package com.gartalin.vire_library;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings for VIRE
 */

public final class VireSettings implements Parcelable {
	private static final String TAG = "VIRE_Settings";

	private static final long defaultAdTimeoutMillis = 3000;
	private static final long defaultPageLoadTimeoutMillis = 10000;

	public static final Creator<VireSettings> CREATOR = new Creator<VireSettings>() {
		@Override
		public VireSettings createFromParcel(Parcel in) { return new VireSettings(in); }

		@Override
		public VireSettings[] newArray(int size) { return new VireSettings[size]; }
	};

	/// VIRE API-id (game/app id) that we're associated with
	public String app_id = "";

	/// App version
	public String app_version = "";

	/// the device-specific advertising id
	public String advertisingId = "";

	/// bundleId of app that called us
	public String bundleId = "";

	/// the serverside url to fetch the ad js from
	String adUrl = "https://ad-server.example/content/ad.room/";

	/// timeout until we fail to load an ad
	long pageLoadTimeoutMillis = defaultPageLoadTimeoutMillis;

	/// timeout until we give up waiting for ad
	long adTimeoutMillis = defaultAdTimeoutMillis;

	public VireSettings() { }

	public VireSettings( Parcel p ) {
		app_id = p.readString();
		app_version = p.readString();
		advertisingId = p.readString();
		bundleId = p.readString();
		adUrl = p.readString();
		pageLoadTimeoutMillis = p.readLong();
		adTimeoutMillis = p.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString( app_id );
		dest.writeString( app_version );
		dest.writeString( advertisingId );
		dest.writeString( bundleId );
		dest.writeString( adUrl );
		dest.writeLong( pageLoadTimeoutMillis );
		dest.writeLong( adTimeoutMillis );
	}

	/// for debugging/logs
	@Override
	public String toString() {
		return "VireSettings{" +
				" app_id=" + app_id +
				" app_version=" + app_version +
				" advertisingId=" + advertisingId +
				" bundleId=" + bundleId +
				" adUrl=" + adUrl +
				" pageLoadTimeoutMillis=" + pageLoadTimeoutMillis +
				" adTimeoutMillis=" + adTimeoutMillis +
				'}';
	}
}
