/*
 * Builds a Retrofit service for the engine's server and wraps its two download calls in flows that
 * run on the IO dispatcher. Gson, the OkHttp client and the service are each created lazily when a
 * download flow is first collected, so the server URL must be set by then.
 */
package matrix.mobile.plugin.contents.retrofit

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import matrix.mobile.config.MatrixMobileConfig
import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.utils.addPostfix
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ContentsRetrofitModule(
    private val engineOptions: WebViewEngineOptions
) {

    private val gson: Gson by lazy {
        GsonBuilder()
            .setLenient()
            .create()
    }

    /**
     * A builder from the engine options is used as given. Only when it is null does a fresh
     * builder get read and connect timeouts of the configured default, in seconds.
     */
    private val client: OkHttpClient by lazy {
        (engineOptions.okHttpClientBuilder ?: OkHttpClient.Builder().apply {
            readTimeout(
                MatrixMobileConfig.defaultNetworkTimeout.toLong(),
                TimeUnit.SECONDS
            )
            connectTimeout(
                MatrixMobileConfig.defaultNetworkTimeout.toLong(),
                TimeUnit.SECONDS
            )
        }).build()
    }

    private val contentsRetrofitService: ContentsRetrofitService by lazy {
        // The non-null assertion throws if no server URL is set. Scalars is added before Gson so a
        // String body is sent as plain text, not as a JSON string.
        Retrofit
            .Builder()
            .baseUrl(engineOptions.realServerUrl!!.addPostfix("/"))
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ContentsRetrofitService::class.java)
    }

    /**
     * Emits one response. HTTP error codes arrive inside it rather than being thrown.
     */
    suspend fun fileDownloadGet(fullPath: String, parameters: Map<String, String>): Flow<Response<ResponseBody>> {
        return flow {
            emit(
                contentsRetrofitService.fileDownloadGet(fullPath, parameters)
            )
        }.flowOn(Dispatchers.IO)
    }

    suspend fun fileDownloadPost(fullPath: String, body: String): Flow<Response<ResponseBody>> {
        return flow {
            emit(
                contentsRetrofitService.fileDownloadPost(fullPath, body)
            )
        }.flowOn(Dispatchers.IO)
    }

}
