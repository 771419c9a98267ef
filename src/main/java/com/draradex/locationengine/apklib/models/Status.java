/*
 * Result record with a numeric code, a message and an optional Serializable payload, sent between
 * processes as a Parcelable. Each field is preceded by a 1 or 0 presence flag, and the Parcel
 * constructor reads them back in the same order.
 */
package com.draradex.locationengine.apklib.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Status implements Parcelable, Serializable {
    public int code = -1;
    public String message;
    public Serializable extra;

    public Status() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A code of -1 means unset. It is written as absent, and the reader keeps its default of
        // -1, so the value survives the round trip.
        if (code != -1) {
            out.writeInt(1);
            out.writeInt(code);
        } else {
            out.writeInt(0);
        }
        if (message != null) {
            out.writeInt(1);
            out.writeString(message);
        } else {
            out.writeInt(0);
        }
        if (extra != null) {
            out.writeInt(1);
            // The payload goes through Java serialization, so its class must be loadable on the
            // reading side.
            out.writeSerializable(extra);
        } else {
            out.writeInt(0);
        }
    }

    private Status(Parcel in) {
        if (in.readInt() == 1) {
            code = in.readInt();
        }
        if (in.readInt() == 1) {
            message = in.readString();
        }
        if (in.readInt() == 1) {
            extra = in.readSerializable();
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Status createFromParcel(Parcel in) {
            return new Status(in);
        }

        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
