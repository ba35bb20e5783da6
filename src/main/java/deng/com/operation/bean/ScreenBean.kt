package deng.com.operation.bean

import android.os.Parcel
import android.os.Parcelable
import com.a.b.a.c_2

data class ScreenBean(val data: ArrayList<ScreenData>) : BaseBean() {
    data class ScreenData(
            @c_2(a = "name") var name: String = "",
            @c_2(a = "key") var key: String = "",
            @c_2(a = "choose") var choose: ArrayList<ChooseItem> = arrayListOf()
    ) : Parcelable {
        /**
         * Reads fields in the same order writeToParcel writes them. Reordering either side shifts
         * every later field and misreads the parcel.
         */
        constructor(source: Parcel) : this(
                source.readString()!!,
                source.readString()!!,
                source.createTypedArrayList(ChooseItem.CREATOR)!!
        )

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, i: Int) = with(dest) {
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
            @c_2(a = "key") var key: String = "",
            @c_2(a = "groupKey") var groupKey: String = "",
            @c_2(a = "key1") var key1: TimeScope? = null,
            @c_2(a = "isSelect") var isSelect: Int,
            @c_2(a = "name") var name: String = "",
            @c_2(a = "list") var list: List<BrandItem> = emptyList()
    ) : Parcelable {
        /**
         * Mirrors writeToParcel: key, groupKey, key1, isSelect, name, list. key1 is read without
         * !! because it may come back null.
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

        /**
         * This write order is the layout the Parcel constructor depends on. Add new fields to both
         * sides in the same position.
         */
        override fun writeToParcel(dest: Parcel, i: Int) = with(dest) {
            writeString(key)
            writeString(groupKey)
            // A null key1 is written as a null marker and read back as null.
            writeParcelable(key1, 0)
            writeInt(isSelect)
            writeString(name)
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
            @c_2(a = "id") var id: String = "",
            @c_2(a = "name") var name: String = ""
    ) : Parcelable {
        /**
         * Reads id then name, matching writeToParcel.
         */
        constructor(source: Parcel) : this(
                source.readString()!!,
                source.readString()!!
        )

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, i: Int) = with(dest) {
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
            @c_2(a = "ts") var ts: String = "",
            @c_2(a = "tf") var tf: String = ""
    ) : Parcelable {
        /**
         * Reads ts then tf, matching writeToParcel. Swapping either side exchanges the two values
         * silently.
         */
        constructor(source: Parcel) : this(
                source.readString()!!,
                source.readString()!!
        )

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, i: Int) = with(dest) {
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
