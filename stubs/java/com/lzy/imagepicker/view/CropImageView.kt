// Stand-in for com.lzy:imagepicker (not served here): the crop frame's shape.
package com.lzy.imagepicker.view

class CropImageView {
    enum class Style { RECTANGLE, CIRCLE }
}
