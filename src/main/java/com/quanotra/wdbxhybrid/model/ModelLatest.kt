/*
 * Gson target for the server's latest-wallpaper response; each Data entry is Parcelable so lists
 * of them can travel in an Intent.
 */
package com.quanotra.wdbxhybrid.model

import android.os.Parcel
import android.os.Parcelable

// The wallpaper server's answer to /latest: {"data": [...]}
class ModelLatest(val data: List<Data>) {
    class Data(val thumbvid: String, val premium: Int, var view: Int, val type: String) : Parcelable {
        override fun describeContents() = 0

        /**
         * Fields are written in a fixed order that createFromParcel must read back the same way:
         * string, int, int, string.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(thumbvid)
            parcel.writeInt(premium)
            parcel.writeInt(view)
            parcel.writeString(type)
        }

        companion object CREATOR : Parcelable.Creator<Data> {
            override fun createFromParcel(parcel: Parcel) = Data(parcel.readString()!!, parcel.readInt(), parcel.readInt(), parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<Data>(size)
        }
    }
}
