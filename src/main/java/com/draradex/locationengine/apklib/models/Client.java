/*
 * Describes a caller of the location engine by package, name and request type, and carries it
 * between processes as a Parcelable. Each field is written behind a presence flag of 1 or 0, so
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.draradex.locationengine.apklib.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Client implements Parcelable, Serializable {
    public String packageName;
    public String name;
    public RequestType type;

    ClientKey key;

    public Client() {
    }

    /**
     * Builds the key on first use and caches it, so later changes to type or packageName do not
     * change the returned key. A null type, or a packageName that is null or only whitespace,
     * throws NullPointerException.
     */
    public final ClientKey getKey() {
        if (key == null) {
            if (type == null) {
                throw new NullPointerException("type");
            }
            if (packageName == null || packageName.trim().length() == 0) {
                throw new NullPointerException("packageName");
            }
            key = new ClientKey(type, packageName);
        }
        return key;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (packageName != null) {
            out.writeInt(1);
            out.writeString(packageName);
        } else {
            out.writeInt(0);
        }
        if (name != null) {
            out.writeInt(1);
            out.writeString(name);
        } else {
            out.writeInt(0);
        }
        if (type != null) {
            out.writeInt(1);
            // The constant travels by name and is rebuilt with valueOf, which throws
            // IllegalArgumentException if the reader lacks that name.
            out.writeString(type.name());
        } else {
            out.writeInt(0);
        }
    }

    private Client(Parcel in) {
        if (in.readInt() == 1) {
            packageName = in.readString();
        }
        if (in.readInt() == 1) {
            name = in.readString();
        }
        if (in.readInt() == 1) {
            type = RequestType.valueOf(in.readString());
        }
    }
    
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Client createFromParcel(Parcel in) {
            return new Client(in);
        }

        public Client[] newArray(int size) {
            return new Client[size];
        }
    };
}
