/*
 * Stand-in for the hybrid WebView engine's settings (matrix.mobile.config), which are not
 * available here: only what ContentsPlugin reads.
 */
package matrix.mobile.config

import okhttp3.OkHttpClient

class WebViewEngineOptions(
    var realServerUrl: String? = null,
    var okHttpClientBuilder: OkHttpClient.Builder? = null
)

object MatrixMobileConfig {
    /** Seconds. */
    var defaultNetworkTimeout = 30
}
