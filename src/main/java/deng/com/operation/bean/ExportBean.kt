package deng.com.operation.bean

import com.google.gson.annotations.SerializedName

/**
 * 导出时间列表
 * @property data 返回的文件列表
 */
data class ExportBean(val data: ArrayList<ExportItem>) : BaseBean() {

    /**
     * 文件信息
     * @property filename 文件名称
     * @property num 排序编号
     * @property logwhere 请求数据
     * @property type 类别
     * @property createdAt 创建时间
     */
    data class ExportItem(
        @SerializedName("filename") var filename: String = "",//文件名称
        @SerializedName("num") var num: String = "",//排序
        @SerializedName("logwhere") var logwhere: String = "",//请求数据
        @SerializedName("type") var type: String = "",//类别
        @SerializedName("created_at") var createdAt: String = ""//创建时间
    )
}
