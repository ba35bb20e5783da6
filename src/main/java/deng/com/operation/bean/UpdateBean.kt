/*
 * Models the update-check response and makes the apk details Parcelable, so they can be passed
 * between Android components.
 */
package deng.com.operation.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

data class UpdateBean(val data: UpdateData) : BaseBean() {

    /**
     * apk is nullable, so a response without an apk object can still be represented.
     */
    data class UpdateData(@SerializedName(value = "apk") var apk: ApkUpdate? = null)

    data class ApkUpdate(
        @SerializedName(value = "ver") var ver: String = "",
        @SerializedName(value = "update_path") var update_path: String = "",
        @SerializedName(value = "welcome_img") var welcome_img: String = "",
        @SerializedName(value = "is_compel_update") var is_compel_update: Int,
        @SerializedName(value = "title") var title: String = "",
        @SerializedName(value = "content") var content: String = "",
        @SerializedName(value = "content_title") var content_title: String = ""
    ) : Parcelable {
        /**
         * Reads the fields in exactly the order writeToParcel writes them: three strings, the int,
         * then three strings. Changing either side alone would misread every later field.
         */
        constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readInt(),
            source.readString()!!,
            source.readString()!!,
            source.readString()!!
        )

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes in the constructor's read order. Every property is non-null, so the !! reads in
         * the Parcel constructor succeed on data written here.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(ver)
            dest.writeString(update_path)
            dest.writeString(welcome_img)
            dest.writeInt(is_compel_update)
            dest.writeString(title)
            dest.writeString(content)
            dest.writeString(content_title)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ApkUpdate> = object : Parcelable.Creator<ApkUpdate> {
                override fun createFromParcel(source: Parcel): ApkUpdate {
                    return ApkUpdate(source)
                }

                override fun newArray(size: Int): Array<ApkUpdate?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
