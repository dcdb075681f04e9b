package com.priletra.aqua.load.balancer

import org.json.JSONObject

/**
 * Tells the balancer service that an aQua failed, so it can steer clients away from it.
 */
class Feedback {
    companion object {
        private val executor = BalancerHttp.executor("AquaFeedback")

        /**
         * POSTs {"reason", "status", "protocol"} and, for a failed aquaItem, its "channel" and its
         * "aqua" address in the protocol, to url + "feedback" (url is the balancer base, ending in
         * "/"). Sent in the background; a null url (balancer off) sends nothing, and a failed send
         * is only logged.
         */
        fun sendToServer(feedback: AquaLoadBalancerFeedback, aquaItem: AquaItem?, url: String?) {
            if (url == null) return
            val body = JSONObject()
                .put("reason", feedback.reason)
                .put("status", feedback.status.name)
                .put("protocol", feedback.protocol.value)
            if (aquaItem != null) {
                body.put("channel", aquaItem.channelId)
                body.put("aqua", aquaItem.protocols[feedback.protocol.value])
            }
            val text = body.toString()
            executor.execute {
                try {
                    BalancerHttp.request(url + "feedback", "POST", text)
                } catch (e: Exception) {
                    BalancerHttp.log("feedback not sent: $e")
                }
            }
        }
    }
}
