package co.rennozo.push

import co.rennozo.utils.CFLogger
import co.rennozo.utils.Pref
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

object Requester {

    /**
     * Created on first use, and all requests share this one client.
     */
    private val client: OkHttpClient by lazy { OkHttpClient() }
    private val API_URL get() = System.getProperty("rennozo.api.url", "https://www.service.example/webapi/catapi_v2.php")

    enum class Endpoint(val path: String) {
        // Update the current device registration token
        PATCH_USER_REG_ID("patch_user_reg_id")
    }

    /**
     * Updates the device registration token (reg_id) of the user.
     */
    fun updateToken(
        regId: String,
        onSuccess: (user: User) -> Unit,
        onFailure: (error: Exception) -> Unit
    ) {
        doRequest(
            endpoint = Endpoint.PATCH_USER_REG_ID,
            params = mapOf(
                "reg_id" to regId
            ),
            onSuccess = onSuccess,
            onFailure = onFailure)
    }

    /**
     * Do http request async then parses the resulting JSON into [ResponseT]
     * Calls [onSuccess] when a response is received from the target,
     * calls [onFailure] if any error occurs.
     */
    private inline fun <reified ResponseT> doRequest(
        endpoint: Endpoint,
        params: Map<String, String>,
        noinline onSuccess: (response: ResponseT) -> Unit,
        noinline onFailure: (error: Exception) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // The network call and JSON parsing run on IO. Both callbacks run on Main, and any
                // thrown exception, including a parse error, reaches onFailure.
                val responseObject: ResponseT = withContext(Dispatchers.IO) {
                    val paramsMap = params.toMutableMap()
                    // Set after copying the caller's params, so "action" and "uid" always override
                    // caller keys with the same names.
                    paramsMap["action"] = endpoint.path
                    paramsMap["uid"] = Pref.getUID()

                    val serverResponse = doExecute(paramsMap)
                    // Reified ResponseT lets Jackson read the body into the callback's type, which
                    // is User for updateToken.
                    jacksonObjectMapper().readValue(serverResponse)
                }
                onSuccess(responseObject)
            } catch (error: Exception) {
                onFailure(error)
            }
        }
    }

    /**
     * Do the http request and return the response string.
     * Will block the current thread until there is response or
     * an error occurs.
     */
    @JvmStatic
    fun doExecute(params: Map<String, String>): String {

        // Through doRequest the map always holds action and uid, so this only fires for direct
        // callers.
        if (params.isEmpty()) {
            throw IOException("Empty params passed to request")
        }

        // Add the post params to the form request body
        val requestBodyBuilder = FormBody.Builder()
        for (param in params) {
            requestBodyBuilder.add(param.key, param.value)
        }

        // Create the POST request obj
        val request = Request.Builder()
            .url(API_URL)
            .post(requestBodyBuilder.build())
            .build()

        // Execute and wait for response on calling Thread
        val response = client.newCall(request).execute()
        // Any non-2xx status is reported as an IOException without reading the body. The
        // response is closed first.
        if (!response.isSuccessful) {
            response.close()
            throw IOException("Unexpected code: $response")
        }

        val serverResponse = response.body?.string()
        CFLogger.json("ServerResponse $serverResponse")

        return serverResponse
            ?: throw IOException("Empty response string: $response")
    }
}
