package deng.com.operation.bean

import com.google.gson.annotations.SerializedName

/**
 * 导出文件返回对象
 * @property data 返回信息
 */
data class Export(val data: ExportData) : BaseBean() {

    /**
     * 请求状态返回信息
     * @property res 是否成功
     * @property filename 文件名称
     */
    data class ExportData(
        @SerializedName("res") var res: Int = 0,
        @SerializedName("filename") var filename: String = ""
    )
}
