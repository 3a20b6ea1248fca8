/*
 * Holds one theme image's name, URL and delete-mode flag, and turns a CustomImg's name list into
 * themes whose URLs point at the device's upload folder on port 8080.
 */
package com.ralroza.sansui.ui.widget

import com.ralroza.sansui.data.CustomImg

class CustomTheme {
    var imgName = ""
    var imgUrl = "https://nimg.ws.126.net/?url=http%3A%2F%2Fdingyue.ws.126.net%2F2022%2F0415%2F686fb5a6j00raca2v002zc000hs00qnc.jpg&thumbnail=660x2147483647&quality=80&type=jpg"

    var isWaitDelete = false

    constructor()
    constructor(imgName: String, mDeviceIp: String) {
        this.imgName = imgName
        imgUrl = "http://$mDeviceIp:8080/upload/$imgName"
    }

    companion object {
        fun imgToTheme(img: CustomImg, mDeviceIp: String): ArrayList<CustomTheme> {
            val customThemeList = ArrayList<CustomTheme>()
            // A null img_list yields an empty list.
            img.img_list?.forEach {
                customThemeList.add(CustomTheme(it, mDeviceIp))
            }
            return customThemeList
        }
    }

}
