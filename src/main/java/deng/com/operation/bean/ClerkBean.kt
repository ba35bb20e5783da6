/*
 * Models the clerk-management response as a list of clerk records. Each record is Parcelable, so
 * it can be carried in a Bundle or Intent. The Parcel constructor reads the fields back in the
 * same order that writeToParcel writes them. CREATOR is the static entry point Android uses to
 * rebuild the records.
 */
package deng.com.operation.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

//店员管理
data class ClerkBean(val data: ArrayList<ClerkData>) : BaseBean() {
    data class ClerkData(
        @SerializedName("mid") var mid: String = "",//用户id
        @SerializedName("username") var username: String = "",//用户名
        @SerializedName("nickname") var nickname: String = "",//昵称
        @SerializedName("state") var state: String = "",//状态
        @SerializedName("lastlogintime") var lastlogintime: String = "",//最后登录时间
        @SerializedName("type") var type: String = "",//类型
        @SerializedName("allclerk") var allclerk: String = "",//店员
        @SerializedName("total") var total: String = "",//次数
        @SerializedName("isSelect") var isSelect: Int = 0,//是否选中
        @SerializedName("salesclerk") var salesclerk: String = "",//销售店员id
        @SerializedName("money") var money: String = ""//金额
    ) : Parcelable {
        /**
         * The reads must follow writeToParcel's order exactly: eight strings, then the isSelect
         * int, then two strings. Moving any one read puts values into the wrong fields.
         */
        constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readInt(),
            source.readString()!!,
            source.readString()!!
        )

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeString(mid)
            writeString(username)
            writeString(nickname)
            writeString(state)
            writeString(lastlogintime)
            writeString(type)
            writeString(allclerk)
            writeString(total)
            // isSelect is the only Int, so it needs writeInt here and readInt in the constructor.
            writeInt(isSelect)
            writeString(salesclerk)
            writeString(money)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ClerkData> = object : Parcelable.Creator<ClerkData> {
                override fun createFromParcel(source: Parcel): ClerkData = ClerkData(source)
                override fun newArray(size: Int): Array<ClerkData?> = arrayOfNulls(size)
            }
        }
    }
}
