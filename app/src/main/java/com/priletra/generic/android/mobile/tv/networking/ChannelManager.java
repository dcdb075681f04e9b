/*
 * Fetches the full channel list from the middleware, turns each JSON entry into a Channel and
 * rebuilds the list held by Repository in place, sorted by lid. A Channel carries OTT endpoints, a
 * picture URL, a stream id, a logo and optional package data. Malformed entries are skipped, while
 * a missing physicalSettings or STREAM_ID restarts the whole load after a one-second pause. The
 * two static counters carry retry state across these recursive load calls. After a successful
 * parse the channel ids go to the load balancer on a background thread, and taskFinished posts the
 * finish callback to the UI thread.
 */
package com.priletra.generic.android.mobile.tv.networking;

import android.os.Build;

import com.priletra.android.tools.Net;
import com.priletra.android.tools.Priletra;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Channel;
import com.priletra.android.tools.base.ChannelPackage;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.android.tools.config.OTTParams;
import com.priletra.aqua.load.balancer.AquaLoadBalancer;
import com.priletra.aqua.load.balancer.StreamingProtocol;
import com.priletra.generic.android.mobile.tv.App;
import com.priletra.generic.android.mobile.tv.repository.Repository;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelManager
{
    /**
     * Counts whole-load retries after an error reply or an exception. It is reset to 0 after a
     * good reply, after each channel that gets past physicalSettings, STREAM_ID or logo parsing,
     * and when the budget runs out.
     */
    private static int tryCounter = 0;
    /**
     * Counts the reloads for channels lacking physicalSettings or STREAM_ID. A successful fetch
     * does not reset it, so once MAX_RETRY reloads are used up such a channel is skipped.
     */
    private static int channelTryCounter = 0;
    /**
     * Both counters are checked with != against this cap, so they climb from 0 to 20 before giving
     * up, which allows 20 retries after the first attempt.
     */
    private static final int MAX_RETRY = 20;
    private static LidComparator lidComparator = new LidComparator();

    /**
     * Each retry is a recursive call that first pauses one second, so a failing load keeps the
     * caller busy and adds one stack frame per retry. It returns a ServerResponse only for an
     * exhausted error reply or empty data, and null in every other case, including success.
     */
    public static ServerResponse load()
    {
        Util.log("Trying to load channels from server with packages");

        try {
            long fetching_start_time = System.currentTimeMillis();
            String responseString = Net.getStringFromUrl(AppConfig.getMiddlewareUrl() +
                    "?m=list-channels-all&sid=" + Repository.getSessionId(), null);
            JSONObject jObject = new JSONObject(responseString);

            String err = Priletra.isError(jObject);
            long fetching_time = System.currentTimeMillis() - fetching_start_time;
            // The size is measured by re-serialising the parsed JSON and is used only in the log
            // line.
            int length = jObject.toString().getBytes(StandardCharsets.UTF_8).length;
            Util.log(">>Fetching External Meta Data<< List channels all response is "+ length + " Bytes in " +fetching_time +" ms is => " + jObject);
            if (err != null)
            {
                Util.log("Returned channels json contains some error: " + err);
                // Starting from 0, an error reply is retried until tryCounter reaches 20; the
                // counter is then reset and PROBLEM_WITH_PARSING_CHANNELS_JSON is returned.
                if (tryCounter != MAX_RETRY)
                {
                    tryCounter++;
                    Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
                    Util.log("Retry to load channels: " + tryCounter);
                    return load();
                }
                else
                {
                    tryCounter = 0;
                    taskFinished();
                    return ServerResponse.PROBLEM_WITH_PARSING_CHANNELS_JSON;
                }
            }

            tryCounter = 0;

            long fetching_time2 = System.currentTimeMillis() - fetching_start_time;
            JSONArray dataArray = jObject.getJSONArray("data");
            Util.log(">>Fetching External Meta Data<< list channels all - channels response is "+ length+" Bytes in " + fetching_time2+"ms is => " + dataArray);
            int length2 = dataArray.length();
            // An empty data array returns before the list is cleared, so the channels from the
            // previous load stay in Repository.
            if (length2 <= 0)
            {
                taskFinished();
                return ServerResponse.LOADED_CHANNELS_ARE_EMPTY;
            }

            // The list is cleared in place rather than replaced, so holders of the same list
            // object see the new contents. A retry that restarts load midway clears it again, so
            // channels added before the restart are not duplicated.
            List<Channel> channels = Repository.getChannels();
            if (channels != null)
                channels.clear();
            else
            {
                channels = new ArrayList<>();
                Repository.setChannels(channels);
            }

            for (int i = 0; i < length2; i++)
            {
                Channel channel = new Channel();

                //parsing values for base params
                JSONObject c;
                // An entry lacking id, lid or name is skipped; the logged name may then be null
                // because it is not set yet.
                try
                {
                    c = dataArray.getJSONObject(i);
                    channel.setId(c.getInt("id"));
                    channel.setLid(c.getInt("lid"));
                    channel.setName(c.getString("name"));
                } catch(Exception e){
                    Util.log("problem while composing channel: " + channel.getName() + "\n" + e.toString());
                    continue;
                }

                //parsing values for physical params
                JSONObject phySet;
                try
                {
                    phySet = c.getJSONObject("physicalSettings");
                    tryCounter = 0;
                } catch(Exception e){
                    Util.log("Channel: " + channel.getName() + " does not have physicalSettings");
                    // Once channelTryCounter has reached 20, a channel without physicalSettings is
                    // dropped instead of triggering another reload.
                    if (channelTryCounter != MAX_RETRY)
                    {
                        channelTryCounter++;
                        Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
                        Util.log("Retry to load channels: " + channelTryCounter);
                        return load();
                    }
                    else
                        continue;
                }

                try
                {
                    if (phySet.has("MEDIA_SERVER_IP"))
                    {
                        String[] ottParams = phySet.getString("MEDIA_SERVER_IP").split(";");

                        if (ottParams.length > 0)
                        {
                            for (String params : ottParams)
                            {
                                OTTParams ottP = new OTTParams();
                                String[] arr = params.split(":");
                                ottP.setIp(arr[0]);
                                ottP.setPortBase(Integer.parseInt(arr[1]));
                                ottP.setPortCount(Integer.parseInt(arr[2]));
                                channel.addOttParams(ottP);
                            }
                        }
                    }
                } catch (Exception e)
                {
                    Util.log("There was some problem, while trying to parse aqua params, so ignoring this aqua params for channel " + channel.getName() + " with id: " + channel.getId() + " : " + e.toString());
                }

                try
                {
                    if(phySet.has("PIX_URL"))
                    {
                        String pixUrl = phySet.getString("PIX_URL");
                        if (!Util.isEmptyOrNull(pixUrl))
                        {
                            // Only the first URL of a semicolon list is kept: "a.png;b.png" gives
                            // "a.png". A value such as ";" splits into an empty array, so the
                            // whole string is stored.
                            String[] pixes = pixUrl.split(";");
                            if (pixes.length > 0)
                                channel.setPixUrl(pixes[0]);
                            else
                                channel.setPixUrl(pixUrl);
                        }
                    }
                } catch (Exception e)
                {
                    Util.log("problem with com.priletra.generic.android.mobile.tv.pix url: " + e.toString());
                }

                try
                {
                    // An absent, empty or non-numeric STREAM_ID all take the same path. parseInt
                    // failures land in the catch below, and each path either reloads everything
                    // or, once the budget is spent, skips the channel.
                    if (phySet.has("STREAM_ID"))
                    {
                        String streamId = phySet.getString("STREAM_ID");
                        if (Util.isEmptyOrNull(streamId))
                        {
                            Util.log("Channel: " + channel.getName() + " does not have STREAM_ID");
                            if (channelTryCounter != MAX_RETRY)
                            {
                                channelTryCounter++;
                                Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
                                Util.log("Retry to load channels: " + channelTryCounter);
                                return load();
                            }
                            else
                                continue;
                        }
                        tryCounter = 0;
                        channel.setStreamId(Integer.parseInt(streamId));
                    }
                    else
                    {
                        Util.log("Channel: " + channel.getName() + " does not have STREAM_ID");
                        if (channelTryCounter != MAX_RETRY)
                        {
                            channelTryCounter++;
                            Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
                            Util.log("Retry to load channels: " + channelTryCounter);
                            return load();
                        }
                        else
                            continue;
                    }
                } catch (Exception e)
                {
                    Util.log("Channel: " + channel.getName() + " does not have STREAM_ID");
                    if (channelTryCounter != MAX_RETRY)
                    {
                        channelTryCounter++;
                        Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
                        Util.log("Retry to load channels: " + channelTryCounter);
                        return load();
                    }
                    else
                        continue;
                }

                tryCounter = 0;
                JSONObject packaging = null;
                try
                {
                    // LOGO_URL from physicalSettings takes precedence over the top-level logo. If
                    // neither exists, getString throws and the channel is skipped.
                    if (phySet.has("LOGO_URL"))
                        channel.setLogoUrl(phySet.getString("LOGO_URL"));
                    else
                        channel.setLogoUrl(c.getString("logo"));

                    //parsing values for package params
                    if (c.has("packetingSettings"))
                        packaging = c.getJSONObject("packetingSettings");
                } catch (Exception e)
                {
                    Util.log("problem while composing channel: " + channel.getName() + "\n" + e.toString());
                    continue;
                }

                if (packaging != null)
                {
                    try
                    {
                        ChannelPackage cp = new ChannelPackage();

                        if (packaging.has("MESSAGE"))
                            cp.setMessageId(packaging.getInt("MESSAGE"));

                        if (packaging.has("PLAY_DURATION"))
                            cp.setPlayTimeOut(packaging.getInt("PLAY_DURATION"));

                        // A SHOW value other than 1 hides the channel: continue skips adding it,
                        // discarding the MESSAGE and PLAY_DURATION already read. Other package
                        // errors are only logged, and the channel is still added without a
                        // package.
                        if (packaging.has("SHOW") && packaging.getInt("SHOW") != 1)
                            continue;

                        if (packaging.has("PREVIEW"))
                            cp.setIconType(packaging.getInt("PREVIEW"));

                        channel.setPackage(cp);
                    } catch (Exception ex){
                        Util.log("problem with package: " + ex.toString());
                    }
                }
                try
                {
                    channels.add(channel);
                } catch (Exception ex)
                {
                    Util.log("problem while composing channel: " + channel.getName() + "\n" + ex.toString());
                }
            }


            // The field is not final, so it is recreated if it was ever cleared.
            if (lidComparator == null)
                lidComparator = new LidComparator();

            // Sorting happens after all entries are parsed, giving ascending lid order.
            Collections.sort(channels, lidComparator);

            // Holds the channel ids from getId, in lid order, as sent to the balancer.
            List<Integer> channelLIdsArray = new ArrayList<Integer>();

            for (Channel channel : channels) {
                channelLIdsArray.add(channel.getId());
            }

            // Computed on the loading thread; it is null when no IPv4 address is found or the
            // balancer is off, and the background task then does nothing.
            String balancerUrlForLive = getBalancerUrlForLive();
            // The balancer query does not delay the channel load and may still be running after
            // load returns and taskFinished fires. A new single-thread executor is created on
            // every successful load and shut down once its task ends.
            ExecutorService balancerExecutor = Executors.newSingleThreadExecutor();
            balancerExecutor.submit(()->{
                if (balancerUrlForLive != null) {
                    AquaLoadBalancer.Companion.setServiceUrl(AppConfig.getLoadBalancerUrl());
                    Util.log(">>Fetching External Meta Data<< loadAvailableLive Start");
                    long bal_start_time = System.currentTimeMillis();
                    AquaLoadBalancer.Companion.loadAvailableLive(balancerUrlForLive, channelLIdsArray, StreamingProtocol.OTT);
                    long bal_time = System.currentTimeMillis() - bal_start_time;
                    Util.log(">>Fetching External Meta Data<< loadAvailableLive End in " +bal_time+"ms");
                }
            });
            // shutdown lets the submitted task finish but accepts no new work, so the executor's
            // thread ends after the balancer call.
            balancerExecutor.shutdown();


        } catch (Exception e)
        {
            // Any exception during the fetch or parse is retried the same way as an error reply.
            // When the budget runs out it returns null, which callers cannot tell apart from
            // success.
            Util.log("There was some problem, while downloading channels with packages: " + e.toString());
            if (tryCounter != MAX_RETRY)
            {
                tryCounter++;
                Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
                Util.log("Retry to load channels: " + tryCounter);
                return load();
            }
            else
            {
                tryCounter = 0;
                taskFinished();
                return null;
            }
        }

        // Both counters reset only here on a completed load, giving the next load a full budget
        // for whole-load and per-channel retries.
        tryCounter = 0;
        channelTryCounter = 0;
        taskFinished();
        return null;
    }

    public static String getBalancerUrlForLive() {
        String local_ip = getLocalIpAddress();
        // Builds balancer URL + live path + "?client_ip=" + the first non-loopback IPv4 address.
        // The result is null if either the address or the balancer activation is missing.
        return local_ip != null && AppConfig.getIsBalancerActivated() ? AppConfig.getLoadBalancerUrl() + AppConfig.getLoadBalancerLive() + "?client_ip="+ local_ip : null;
    }

    public static String getBalancerUrlForTimeshift() {
        // Looks up the local address twice, enumerating the network interfaces each time, and
        // appends "aquas/?client_ip=" to the balancer URL.
        return getLocalIpAddress()!= null  && AppConfig.getIsBalancerActivated() ? AppConfig.getLoadBalancerUrl() + "aquas/?client_ip="+ getLocalIpAddress() : null;
    }

    public static String getBalancerUrlForFeedback() {

        // The feedback URL needs no client address, only the activation flag.
        return AppConfig.getIsBalancerActivated() ? AppConfig.getLoadBalancerUrl() : null;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order. It returns null
     * when no such address exists or a SocketException occurs.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = en.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {


                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void taskFinished()
    {
        // The callback is posted only when an activity is current; otherwise the finish signal is
        // dropped.
        if (App.getCurrentActivity() != null)
            App.getCurrentActivity().runOnUiThread(() -> NetworkTaskKt.taskFinished.invoke());
    }

    public static Channel findChannelById(int id)
    {
        // Both branches return a channel whose id matches, or null if none does. The stream API is
        // used only on API 24 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return Repository.getChannels().stream().filter(ch -> id == ch.getId()).findAny().orElse(null);
        }
        else
        {
            for (Channel ch : Repository.getChannels())
            {
                if (ch.getId() == id)
                    return ch;
            }
            return null;
        }
    }

    static class LidComparator implements Comparator<Channel> {

        @Override
        public int compare(Channel lhs, Channel rhs) {
            // Negative when lhs has the smaller lid, so sorting is ascending by lid.
            return lhs.getLid() - rhs.getLid();
        }
    }
}
