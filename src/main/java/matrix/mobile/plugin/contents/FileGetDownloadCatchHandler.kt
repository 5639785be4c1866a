/*
 * Turns any exception thrown upstream of the GET download flow into a FILE_GET_DOWNLOAD_ERROR
 * whose message template gets the throwable's text, and hands it to the plugin with the download's
 * progress and channel number.
 */
package matrix.mobile.plugin.contents

import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

internal class FileGetDownloadCatchHandler(
  private val plugin: ContentsPlugin,
  private val fileDownload: ContentsPlugin.FileDownload,
  private val channelSequence: Int
) : suspend (FlowCollector<Response<ResponseBody>>, Throwable) -> Unit {

  /**
   * Nothing is emitted afterward, so the flow ends once the failure is reported.
   */
  override suspend fun invoke(collector: FlowCollector<Response<ResponseBody>>, e: Throwable) {
    plugin.handleExceptionForFileDownloadGet(
      fileDownload.progress,
      channelSequence,
      ContentsPluginException(
        pluginError = ContentsPluginError.FILE_GET_DOWNLOAD_ERROR,
        message = String.format(
          ContentsPluginError.FILE_GET_DOWNLOAD_ERROR.errorMsg, e.toString()
        )
      )
    )
  }
}
