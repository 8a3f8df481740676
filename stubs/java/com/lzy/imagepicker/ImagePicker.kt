// Stand-in for com.lzy:imagepicker (not served here): the picker's settings, read by ImageGridActivity.
package com.lzy.imagepicker

import com.lzy.imagepicker.loader.ImageLoader
import com.lzy.imagepicker.view.CropImageView

class ImagePicker private constructor() {
    var imageLoader: ImageLoader? = null
        private set
    var isShowCamera = true
    var isCrop = true
    var focusWidth = 280
    var focusHeight = 280
    var outPutX = 800
    var outPutY = 800

    fun setImageLoader(loader: ImageLoader) {
        imageLoader = loader
    }

    /**
     * These three setters ignore their argument here, while the library's ImagePicker stores each
     * setting.
     */
    fun setSaveRectangle(saveRectangle: Boolean) {}

    fun setMultiMode(multiMode: Boolean) {}

    fun setStyle(style: CropImageView.Style) {}

    companion object {
        const val RESULT_CODE_ITEMS = 1004
        const val EXTRA_RESULT_ITEMS = "extra_result_items"
        private val instance = ImagePicker()

        @JvmStatic
        fun getInstance() = instance
    }
}
