/*
 * Error codes of the contents plug-in: each constant pairs a numeric code with a message, and
 * statusModel wraps the code and the constant's name, such as 4001 and FILE_PICKER_CANCEL, into
 * the CallbackStatusModel an error callback carries.
 */
package matrix.mobile.plugin.contents

import matrix.mobile.view.core.CallbackStatusModel

/**
 * The plug-in's own errors. A message with %s is always formatted with the reason.
 */
enum class ContentsPluginError(val code: Int, val errorMsg: String) {
    FILE_PICKER_CANCEL(4001, "File picker canceled"),
    FILE_PICKER_ERROR(4002, "File picker error: %s"),
    IMAGE_PICKER_CANCEL(4011, "Image picker canceled"),
    IMAGE_NOT_SELECTED(4012, "No image selected"),
    FILE_GET_DOWNLOAD_ERROR(4021, "File download (GET) failed: %s"),
    FILE_POST_DOWNLOAD_ERROR(4022, "File download (POST) failed: %s");

    val statusModel get() = CallbackStatusModel(code, name)
}
