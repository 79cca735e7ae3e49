// Stand-in for the Google Drive file id: a resource id in the folder store (FolderStore) that
// encodes to a string and back, and travels in an Intent as a Parcelable. The store gives every
// file its resource id when it creates it, so an id here is never temporary.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * With no equals or hashCode here, two ids for one file are unequal, unlike the real DriveId,
 * which compares by value.
 */
public class DriveId implements Parcelable {
	private static final String PREFIX = "DriveId:";

	private final String resourceId;

	DriveId(String resourceId) {
		this.resourceId = resourceId;
	}

	/** Decodes a string made by encodeToString(). */
	public static DriveId decodeFromString(String encoded) {
		if (encoded == null || !encoded.startsWith(PREFIX))
			throw new IllegalArgumentException("Not an encoded DriveId: " + encoded);
		return new DriveId(encoded.substring(PREFIX.length()));
	}

	public String getResourceId() {
		return resourceId;
	}

	/** The encoded string, which decodeFromString decodes. */
	public String encodeToString() {
		return PREFIX + resourceId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(resourceId);
	}

	public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
		@Override
		public DriveId createFromParcel(Parcel in) {
			return new DriveId(in.readString());
		}

		@Override
		public DriveId[] newArray(int size) {
			return new DriveId[size];
		}
	};
}
