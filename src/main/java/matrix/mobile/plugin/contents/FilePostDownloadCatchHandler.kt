/*
 * Reports any exception thrown upstream of the POST download flow to the plugin as a
 * FILE_POST_DOWNLOAD_ERROR for this channel number, with the throwable's text in the message;
 * nothing is emitted afterward.
 */
package matrix.mobile.plugin.contents

import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

internal class FilePostDownloadCatchHandler(
  private val plugin: ContentsPlugin,
  private val channelSequence: Int
) : suspend (FlowCollector<Response<ResponseBody>>, Throwable) -> Unit {

  override suspend fun invoke(collector: FlowCollector<Response<ResponseBody>>, e: Throwable) {
    plugin.handleExceptionForFileDownloadPost(
      channelSequence,
      ContentsPluginException(
        pluginError = ContentsPluginError.FILE_POST_DOWNLOAD_ERROR,
        message = String.format(
          ContentsPluginError.FILE_POST_DOWNLOAD_ERROR.errorMsg, e.toString()
        )
      )
    )
  }
}
