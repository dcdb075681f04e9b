/*
 * Keeps one process-wide SilkCast session in companion-object state: a socket to the proxy from
 * AppConfig, its SilkCastCallback, the pairing token and the paired devices. pair() creates the
 * callback and socket lazily and connects. The send methods serialize objects with Gson and send
 * them only while the socket is open, otherwise dropping them. reset() and dismiss() tear the
 * session down so the next pair() starts fresh.
 */
package com.priletra.generic.android.mobile.tv.networking.silkcast

import com.google.gson.Gson
import com.priletra.android.tools.Util
import com.priletra.android.tools.base.Command
import com.priletra.android.tools.base.Disconnect
import com.priletra.android.tools.base.Error
import com.priletra.android.tools.base.Pair
import com.priletra.android.tools.base.Pairings
import com.priletra.android.tools.base.ServerPairResponse
import com.priletra.android.tools.config.AppConfig

class SilkCast {
    companion object {
        var serverPairResponse : ServerPairResponse? = null

        var callback: SilkCastCallback? = null
            private set

        var webSocket: SilkCastWebSocket? = null
            private set
        var token : String? = null
            private set

        /**
         * reset() empties this list unless called with reconnect true; the query methods below
         * treat an empty list as having no active device.
         */
        val pairDeviceList = ArrayList<Pairings>()
        var dontSendWrongSessionAndCodeMessage = false

        /**
         * The token is set on every attempt, so a retry after reset() still carries it. An already
         * open socket is not reconnected; callback.connected() is called directly to pair further
         * devices. The loop stops after the first attempt that throws nothing, and a failing
         * attempt calls reset(), which also clears pairDeviceList.
         */
        fun pair(token: String? = "") {
            // up to five attempts, the socket is recreated after each failure
            for (i in 1..5) {
                try {
                    val proxyUrl = AppConfig.getSilkCastProxyUrl()
                    this.token = token

                    if (callback == null)
                        callback = SilkCastCallback()

                    if (webSocket == null)
                        webSocket = SilkCastWebSocket(proxyUrl, callback!!)

                    if (webSocket != null) {
                        if (webSocket!!.isOpen) {
                            Util.log("just pair for other devices =>")
                            callback?.connected()
                        } else {
                            Util.log("Trying to connect to silk cast proxy => $proxyUrl")
                            webSocket!!.connect()
                        }
                    }
                    break;
                } catch (e: Exception) {
                    Util.log("Problem in SilkCast => connect => $e", Util.LogType.ERROR)
                    reset()
                    Util.log("Trying to create web socket and connect again ($i)")
                }
            }
        }

        /**
         * With a socket present it sends only if the socket is open, and returns either way
         * without retrying. With no socket it calls pair() with the stored token and leaves the
         * loop, so this pair is not sent in that call. Retries happen only when serializing or
         * sending throws.
         */
        fun pairWithNewDevice(pair: Pair) {
            Util.log("Trying to pair with token => ${pair.token}")

            for (i in 1..5) {
                try {
                    val command = Gson().toJson(pair)
                    Util.log("Command => $command")

                    if (webSocket != null) {
                        if (webSocket!!.isOpen)
                            webSocket?.send(command)
                        else
                            Util.log("But web socket is not open, something went wrong")
                        return
                    } else {
                        pair(token)
                    }

                    break
                } catch (e: Exception) {
                    Util.log("Problem in SilkCast => connect => $e", Util.LogType.ERROR)
                    // The token and paired devices are kept, so the retry's pair(token) resumes
                    // with them.
                    reset(true)
                    Util.log("Trying to pair with token again ($i)")
                }
            }
        }

        /**
         * A missing socket counts as not connected.
         */
        fun isConnected(): Boolean {
            val isOpen = webSocket?.isOpen ?: false
            Util.log("is silk cast web socket connected => $isOpen")
            return isOpen
        }

        /**
         * True as soon as one entry has connected set; an empty list or any exception while
         * iterating gives false.
         */
        fun hasActiveDevices(): Boolean {
            return try {
                if (pairDeviceList.size == 0)
                    return false

                for (pairings in pairDeviceList)
                    if (pairings.connected)
                        return true

                return false
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Counts entries whose connected flag is set, e.g. three pairings with two connected give
         * 2; any exception gives 0.
         */
        fun getActiveDeviceCount(): Int {
            return try {
                if (pairDeviceList.size == 0)
                    return 0

                var count = 0
                for (pairings in pairDeviceList)
                    if (pairings.connected)
                        count++

                count
            } catch (e: Exception) {
                0
            }
        }

        /**
         * Gives the earliest connected entry in list order, or null; unlike the two methods above,
         * exceptions are not caught.
         */
        fun getFirstActiveDevice(): Pairings? {
            pairDeviceList.forEach {
                if (it.connected)
                    return it
            }

            return null
        }

        /**
         * The command is dropped silently when the socket is null or closed.
         */
        fun sendCommand(command: Command) {
            try {
                val json = Gson().toJson(command)
                Util.log("Sending command to remote device => $json")
                webSocket?.run {
                    if (isOpen)
                        send(json)
                }
            } catch (e: Exception) {
                Util.log("Problem in SilkCast => sendCommand => $e", Util.LogType.ERROR)
            }
        }

        fun sendError(error: Error) {
            try {
                val json = Gson().toJson(error)
                Util.log("Sending error $json")
                webSocket?.run {
                    if (isOpen)
                        send(json)
                }
            } catch (e: Exception) {
                Util.log("Problem in SilkCast => sendError => $e", Util.LogType.ERROR)
            }
        }

        /**
         * Asks the proxy to drop one paired device by uuid; this socket stays open and
         * pairDeviceList is left unchanged here.
         */
        fun disconnect(uuid: String) {
            try {
                webSocket?.run {
                    if (isOpen) {
                        val json = Gson().toJson(Disconnect(uuid))
                        Util.log("Disconnecting paired device => $json")
                        send(json)
                    }
                }
            } catch (e: Exception) {
                Util.log("Problem in SilkCast => disconnect => $e", Util.LogType.ERROR)
            }
        }

        /**
         * Closes with code 0 so onClose starts no reconnect; reset() then also clears the token
         * and paired devices.
         */
        fun dismiss() {
            try {
                Util.log("Dismissing silk cast")
                webSocket?.run {
                    if (isOpen)
                        closeConnection(0, "")
                }
                reset()
            } catch (e: Exception) {
                Util.log("Problem in SilkCast => disconnect => $e", Util.LogType.ERROR)
            }
        }

        /**
         * Socket, callback and serverPairResponse are always dropped so pair() builds new ones;
         * the socket is closed first, with code 0 so its onClose starts no reconnect. With
         * reconnect true the token and paired devices are kept so pairing can resume.
         */
        fun reset(reconnect: Boolean = false) {
            Util.log("Reset vars including reconnect[${reconnect}]")
            webSocket?.closeConnection(0, "")
            webSocket = null
            callback = null
            serverPairResponse = null

            if (!reconnect) {
                pairDeviceList.clear()
                token = null
            }
        }
    }
}
