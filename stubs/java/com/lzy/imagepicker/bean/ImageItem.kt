// Stand-in for com.lzy:imagepicker (not served here): one picked image.
package com.lzy.imagepicker.bean

import java.io.Serializable

class ImageItem(@JvmField var path: String) : Serializable
