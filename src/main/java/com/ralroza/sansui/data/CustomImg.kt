package com.ralroza.sansui.data

/**
 * The device's reply to "img_list": the file names of the uploaded theme images.
 */
class CustomImg {
    var img_list: List<String>? = null
}
