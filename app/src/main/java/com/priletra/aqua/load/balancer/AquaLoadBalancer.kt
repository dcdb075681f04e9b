package com.priletra.aqua.load.balancer

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the aQua load-balancer service: which aQua server serves a channel, live or at a time.
 *
 * Requests and answers:
 * - live: GET <live url>&protocol=<protocol value>&channel_ids=<id>,<id>,... answers
 *   {"channels":[{"id":<channel id>,"earliestStart":<unix seconds>,
 *   "aquas":[{"protocols":{"ott":"ip:portBase:portCount"}},...]},...]}
 * - time shift: GET <time-shift url>&protocol=<protocol value>&channel_id=<id>&time=<player time ms>
 *   answers {"aquas":[{"protocols":{...},"timeToShift":<player time ms>},...]}
 *
 * The aquas of an answer are in the balancer's order of preference. An aqua without an address in
 * the asked protocol is skipped. A channel's candidates are used in that order: getAvailable gives
 * the first, each nextAqua reports the current one as failed and gives the one after it.
 */
class AquaLoadBalancer {
    companion object {
        private val executor = BalancerHttp.executor("AquaLoadBalancer")

        /** Held while a live answer is being loaded, so that live requests wait for it. */
        private val loading = Any()

        /** Guards the fields below. */
        private val lock = Any()
        private var live: Map<Int, Candidates> = emptyMap()
        private var earliestStarts: Map<Int, Long> = emptyMap()
        private var timeShift: Candidates? = null

        @Volatile
        private var serviceUrl: String? = null

        /**
         * Base URL of the balancer (ending in "/"); feedback on failed aquas goes there.
         */
        fun setServiceUrl(url: String?) {
            serviceUrl = url
        }

        /**
         * Blocking. Asks which aquas serve the channels live and keeps the answer for
         * getAvailable(channelId), nextAqua(channelId) and getEarliestStart. A failed request is
         * logged and leaves the previous answer in place.
         */
        fun loadAvailableLive(url: String, channelIds: List<Int>, protocol: StreamingProtocol) {
            synchronized(loading) {
                try {
                    val answer = JSONObject(BalancerHttp.request(
                        url + "&protocol=" + protocol.value + "&channel_ids=" + channelIds.joinToString(","),
                        "GET", null))
                    val channels = answer.getJSONArray("channels")
                    val candidates = HashMap<Int, Candidates>()
                    val starts = HashMap<Int, Long>()
                    for (i in 0 until channels.length()) {
                        val channel = channels.getJSONObject(i)
                        val id = channel.getInt("id")
                        candidates[id] = Candidates(parseAquas(channel.optJSONArray("aquas"), protocol, id, 0))
                        starts[id] = channel.optLong("earliestStart", 0)
                    }
                    synchronized(lock) {
                        live = candidates
                        earliestStarts = starts
                    }
                } catch (e: Exception) {
                    BalancerHttp.log("live aquas not loaded: $e")
                }
            }
        }

        /**
         * Live: answers, in the background, with the channel's first aqua from the live answer
         * (waiting for a live answer still loading). FAILURE when the channel has none.
         */
        fun getAvailable(channelId: Int, callback: AquaLoadBalancerCallback) {
            executor.execute {
                synchronized(loading) {
                    // nothing to do: only waits for a load in progress
                }
                val item = synchronized(lock) { live[channelId]?.first() }
                callback.onResult(result(item), item, null)
            }
        }

        /**
         * Time shift: asks the balancer, in the background, which aquas serve the channel at time
         * (player time, ms) and answers with the first. The answer replaces the candidates of
         * nextAqua(feedback). FAILURE, with the exception, when the request fails.
         */
        fun getAvailable(url: String?, channelId: Int, time: Long, callback: AquaLoadBalancerCallback, protocol: StreamingProtocol) {
            executor.execute {
                var item: AquaItem? = null
                var error: Exception? = null
                synchronized(lock) { timeShift = null }
                try {
                    val answer = JSONObject(BalancerHttp.request(
                        url + "&protocol=" + protocol.value + "&channel_id=" + channelId + "&time=" + time,
                        "GET", null))
                    val candidates = Candidates(parseAquas(answer.optJSONArray("aquas"), protocol, channelId, time))
                    synchronized(lock) {
                        timeShift = candidates
                        item = candidates.first()
                    }
                } catch (e: Exception) {
                    BalancerHttp.log("time-shift aquas not loaded: $e")
                    error = e
                }
                callback.onResult(result(item), item, error)
            }
        }

        /**
         * Live: reports the channel's current aqua as failed with feedback and gives the next one,
         * or null when none is left.
         */
        fun nextAqua(channelId: Int, feedback: AquaLoadBalancerFeedback?): AquaItem? =
            next(synchronized(lock) { live[channelId] }, feedback)

        /**
         * Time shift: the same for the candidates of the last time-shift request.
         */
        fun nextAqua(feedback: AquaLoadBalancerFeedback?): AquaItem? =
            next(synchronized(lock) { timeShift }, feedback)

        /**
         * Earliest start of the channel's recordings in unix seconds, from the live answer; 0 when
         * unknown.
         */
        fun getEarliestStart(channelId: Int): Long = synchronized(lock) { earliestStarts[channelId] ?: 0L }

        private fun next(candidates: Candidates?, feedback: AquaLoadBalancerFeedback?): AquaItem? {
            if (candidates == null) return null
            var failed: AquaItem? = null
            val next = synchronized(lock) {
                failed = candidates.current()
                candidates.advance()
            }
            if (feedback != null && failed != null) Feedback.sendToServer(feedback, failed, serviceUrl)
            return next
        }

        private fun result(item: AquaItem?) = AquaLoadBalancingResult(
            if (item != null) AquaLoadBalancerCallback.ResultType.SUCCESS else AquaLoadBalancerCallback.ResultType.FAILURE)

        private fun parseAquas(aquas: JSONArray?, protocol: StreamingProtocol, channelId: Int, time: Long): List<AquaItem> {
            val items = ArrayList<AquaItem>()
            if (aquas == null) return items
            for (i in 0 until aquas.length()) {
                val aqua = aquas.getJSONObject(i)
                val addresses = aqua.optJSONObject("protocols") ?: continue
                val protocols = HashMap<String, String>()
                for (key in addresses.keys()) protocols[key] = addresses.getString(key)
                if (protocols[protocol.value].isNullOrEmpty()) continue
                items.add(AquaItem(protocols, aqua.optLong("timeToShift", time), channelId))
            }
            return items
        }
    }

    /**
     * The aquas of one answer and the one in use. Used under lock.
     */
    private class Candidates(private val items: List<AquaItem>) {
        private var index = 0

        fun first(): AquaItem? {
            index = 0
            return items.getOrNull(0)
        }

        fun current(): AquaItem? = items.getOrNull(index)

        fun advance(): AquaItem? {
            if (index < items.size) index++
            return items.getOrNull(index)
        }
    }
}
