package deng.com.operation.bean

import com.a.b.a.c_2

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
        @c_2(a = "filename") var filename: String = "",//文件名称
        @c_2(a = "num") var num: String = "",//排序
        @c_2(a = "logwhere") var logwhere: String = "",//请求数据
        @c_2(a = "type") var type: String = "",//类别
        @c_2(a = "created_at") var createdAt: String = ""//创建时间
    )
}
