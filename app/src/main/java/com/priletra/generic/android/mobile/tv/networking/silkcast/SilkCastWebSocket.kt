/*
 * Wraps the Java-WebSocket client for the SilkCast proxy and hands each event to the
 * SilkCastCallback given at construction. Incoming text is parsed as JSON and routed by its
 * "command" field. An abnormal close or a matching connection error asks the callback to
 * reconnect, and other errors are only logged.
 */
package com.priletra.generic.android.mobile.tv.networking.silkcast

import com.priletra.android.tools.Util
import org.java_websocket.client.WebSocketClient
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import java.net.URI
import java.net.UnknownHostException

class SilkCastWebSocket(url: String, private val callback: SilkCastCallback) :
    WebSocketClient(URI(url)) {

    override fun onOpen(handshakedata: ServerHandshake?) {
        callback.connected()
    }

    /**
     * Null messages, messages without "command" and unknown command values are ignored; malformed
     * JSON throws inside the try and is only logged.
     */
    override fun onMessage(message: String?) {
        try {
            Util.log("SilkCastWebSocket => onMessage => $message")

            if (message == null)
                return

            val jsonObject = JSONObject(message)
            if (jsonObject.has("command"))
                when (jsonObject.get("command")) {
                    "found" -> {
                        callback.pairResponseFromServer(jsonObject)
                    }
                    "not found" -> {
                        callback.notFound(jsonObject)
                    }
                    "pair" -> {
                        callback.pairResponseFromDevice(jsonObject)
                    }
                    "reconnected" -> {
                        callback.reconnected(jsonObject)
                    }

                    "play" -> {
                        callback.action(jsonObject)
                    }
                    "error" -> {
                        callback.error(jsonObject)
                    }
                }
        } catch (e: Exception) {
            Util.log("Problem in SilkCastWebSocket => onMessage => $e", Util.LogType.ERROR)
        }
    }

    /**
     * Only the abnormal-close code 1006 triggers reconnect, so closes with code 0 from
     * SilkCast.reset() or dismiss() do not.
     */
    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        Util.log("SilkCastWebSocket => onClose => code[$code]   reason[$reason]   remote[$remote]")
        if (code == CloseFrame.ABNORMAL_CLOSE) // connection closed abnormally
            callback.reconnect()


    }

    /**
     * Reconnects only for an aborted connection recognized by that message text or for an
     * unresolved host; any other error is just logged.
     */
    override fun onError(e: Exception?) {
        Util.log("SilkCastWebSocket => onError => $e")

        try {
            if (e?.message?.contains("I/O error during system call, Software caused connection abort") == true) {
                Util.log("SSl exception, trying to reconnect")
                callback.reconnect()
                return
            }

            if (e is UnknownHostException) {
                Util.log("UnknownHostException, trying to reconnect")
                callback.reconnect()
            }
        } catch (e: Exception) {
            Util.log("Problem himself in SilkCastWebSocket => onError => $e")
        }
    }
}
