/*
 * Runs blocking HTTP exchanges with a 5-second connect and read timeout, makes the single-thread
 * daemon executors that AquaLoadBalancer and Feedback run them on, and logs their failures at
 * error level under the load-balancer tag.
 */
package com.priletra.aqua.load.balancer

import com.priletra.android.logger.Logger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * HTTP and logging shared by the balancer classes.
 */
internal object BalancerHttp {
    private const val TIMEOUT_MS = 5000

    /**
     * Sends body (JSON) when it is not null and returns the answer's text. Any status but 200 is
     * an IOException.
     */
    fun request(url: String, method: String, body: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = method
            // Output is turned on only when there is a body, so a GET sends none; the body stream
            // is closed before responseCode is read.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code from $url")
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Runs on every path, the IOException for a non-200 status included.
            connection.disconnect()
        }
    }

    /**
     * Daemon threads keep a pending request from holding the process open.
     */
    fun executor(name: String): ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }

    fun log(message: String) {
        Logger.log(message, true, Logger.Level.ERROR, Logger.Tag.LOAD_BALANCER)
    }
}
