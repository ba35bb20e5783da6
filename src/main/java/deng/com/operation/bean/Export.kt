package deng.com.operation.bean

import com.a.b.a.c_2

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
        @c_2(a = "res") var res: Int = 0,
        @c_2(a = "filename") var filename: String = ""
    )
}
