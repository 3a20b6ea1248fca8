package com.ralroza.sansui.data

/**
 * The update JSON of the app. Every field is read as a string; vercode is compared as a number
 * with the installed version code.
 */
class UpdaterApp {
    var vercode: String = ""
    var version: String = ""
    var file_path: String = ""
    var file_size: String = ""
    var description: String = ""
    var force_upgrade: String = ""
}
