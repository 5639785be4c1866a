/*
 * Handles each HTTP response of the GET download flow. A non-2xx status cancels the notification
 * for this channel number and reports a network error; a 2xx response goes to the plugin's
 * post-download step with the request URL.
 */
package matrix.mobile.plugin.contents

import kotlinx.coroutines.flow.FlowCollector
import matrix.mobile.view.core.CallbackStatus
import okhttp3.ResponseBody
import retrofit2.Response

internal class FileGetDownloadCollector(
  private val plugin: ContentsPlugin,
  private val requestUrl: String,
  private val fileDownload: ContentsPlugin.FileDownload,
  private val channelSequence: Int
) : FlowCollector<Response<ResponseBody>> {

  override suspend fun emit(value: Response<ResponseBody>) {
    try {
      // isSuccessful is true only for codes 200 to 299, and returning here skips
      // downloadAfterProcess.
      if (value.isSuccessful.not()) {
        plugin.notificationManager?.cancel(channelSequence)
        plugin.callbackContext?.error(
          CallbackStatus.NETWORK_RESPONSE_ERROR,
          "Network Error. code = ${value.code()}, message = ${value.message()}"
        )
        return
      }

      plugin.downloadAfterProcess(
        requestUrl,
        value,
        fileDownload,
        channelSequence
      )
    } catch (e: Exception) {
      // Any failure while handling the response, including on the error path, is reported with
      // UNKNOWN status.
      plugin.handleExceptionForFileDownloadGet(
        fileDownload.progress,
        channelSequence,
        ContentsPluginException(callbackStatus = CallbackStatus.UNKNOWN, message = e.toString())
      )
    }
  }
}
