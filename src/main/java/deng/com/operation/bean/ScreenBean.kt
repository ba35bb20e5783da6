/*
 * Models a nested configuration that Gson fills from JSON through the @SerializedName keys and
 * that Android can pass between components as Parcelables. ScreenBean wraps a list of ScreenData,
 * each ScreenData holds ChooseItem entries, and each ChooseItem may carry an optional TimeScope
 * and a list of BrandItem. Every nested type writes its fields to a Parcel in a fixed order and
 * reads them back in that same order through its Parcel constructor. Child types are rebuilt
 * through their own CREATOR objects.
 */
package deng.com.operation.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ScreenBean(val data: ArrayList<ScreenData>) : BaseBean() {
    data class ScreenData(
            @SerializedName("name") var name: String = "",
            @SerializedName("key") var key: String = "",
            @SerializedName("choose") var choose: ArrayList<ChooseItem> = arrayListOf()
    ) : Parcelable {
        /**
         * Reads fields in exactly the order writeToParcel writes them; the !! makes a null string
         * or list in the parcel throw instead of producing a null field.
         */
        constructor(source: Parcel) : this(
                source.readString()!!,
                source.readString()!!,
                source.createTypedArrayList(ChooseItem.CREATOR)!!
        )

        /**
         * Zero means the parcelled content holds no file descriptors.
         */
        override fun describeContents() = 0

        /**
         * Any added or reordered field must change here and in the Parcel constructor in step, or
         * reads shift onto the wrong values.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeString(name)
            writeString(key)
            writeTypedList(choose)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ScreenData> = object : Parcelable.Creator<ScreenData> {
                override fun createFromParcel(source: Parcel): ScreenData = ScreenData(source)
                override fun newArray(size: Int): Array<ScreenData?> = arrayOfNulls(size)
            }
        }
    }

    data class ChooseItem(
            @SerializedName("key") var key: String = "",
            @SerializedName("groupKey") var groupKey: String = "",
            @SerializedName("key1") var key1: TimeScope? = null,
            @SerializedName("isSelect") var isSelect: Int,
            @SerializedName("name") var name: String = "",
            @SerializedName("list") var list: List<BrandItem> = emptyList()
    ) : Parcelable {
        /**
         * key1 is the one nullable field, so it is read without !! and comes back null when null
         * was written.
         */
        constructor(source: Parcel) : this(
                source.readString()!!,
                source.readString()!!,
                source.readParcelable<TimeScope>(TimeScope::class.java.classLoader),
                source.readInt(),
                source.readString()!!,
                source.createTypedArrayList(BrandItem.CREATOR)!!
        )

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeString(key)
            writeString(groupKey)
            // writeParcelable records the TimeScope class name before its fields, so
            // readParcelable with TimeScope's class loader can rebuild it.
            writeParcelable(key1, 0)
            writeInt(isSelect)
            writeString(name)
            // list is declared as List, but after unparcelling it holds the ArrayList returned by
            // createTypedArrayList.
            writeTypedList(list)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ChooseItem> = object : Parcelable.Creator<ChooseItem> {
                override fun createFromParcel(source: Parcel): ChooseItem = ChooseItem(source)
                override fun newArray(size: Int): Array<ChooseItem?> = arrayOfNulls(size)
            }
        }
    }

    data class BrandItem(
            @SerializedName("id") var id: String = "",
            @SerializedName("name") var name: String = ""
    ) : Parcelable {
        constructor(source: Parcel) : this(
                source.readString()!!,
                source.readString()!!
        )

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeString(id)
            writeString(name)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<BrandItem> = object : Parcelable.Creator<BrandItem> {
                override fun createFromParcel(source: Parcel): BrandItem = BrandItem(source)
                override fun newArray(size: Int): Array<BrandItem?> = arrayOfNulls(size)
            }
        }
    }

    data class TimeScope(
            @SerializedName("ts") var ts: String = "",
            @SerializedName("tf") var tf: String = ""
    ) : Parcelable {
        /**
         * Both strings are read in the order ts then tf, matching writeToParcel below.
         */
        constructor(source: Parcel) : this(
                source.readString()!!,
                source.readString()!!
        )

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeString(ts)
            writeString(tf)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<TimeScope> = object : Parcelable.Creator<TimeScope> {
                override fun createFromParcel(source: Parcel): TimeScope = TimeScope(source)
                override fun newArray(size: Int): Array<TimeScope?> = arrayOfNulls(size)
            }
        }
    }
}
