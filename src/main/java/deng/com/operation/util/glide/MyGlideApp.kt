package deng.com.operation.util.glide

import com.bumptech.glide.module.AppGlideModule

/**
 * Description: 自定义 Glide 模块
 */
class MyGlideApp : AppGlideModule()
