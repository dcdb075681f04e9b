/*
 * Wraps static PriletraNative calls in one shared instance built through getInstance(CallBack).
 * The no-argument getInstance returns that instance or null, and PriletraNative.handleError falls
 * back on it. setAquaAddress checks its arguments, replaces the engine's server list and port
 * range, then keeps a copy for getAquaParams. The tune methods turn a Date into the engine's time,
 * with 0 meaning live, and getBitrateList parses the engine's JSON bitrate list.
 */
package com.priletra.android.client.lib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTT player facade over PriletraNative, kept as one process-wide instance.
 */
class PriletraOtt extends PriletraLib {
    /**
     * Created by the first getInstance(CallBack) call and never reset here.
     */
    private static PriletraOtt priletraOtt;
    /**
     * Null until setAquaAddress succeeds; afterwards holds the last settings that passed its
     * checks.
     */
    private AquaParams aquaParams;

    PriletraOtt(CallBack callBack) throws NullPointerException {
        super(callBack);
    }

    static PriletraOtt getInstance() {
        return priletraOtt;
    }

    /**
     * The constructor runs only once, but every call replaces the callback, so the last caller's
     * callback receives later reports.
     */
    public static PriletraOtt getInstance(CallBack callBack) throws NullPointerException {
        if (priletraOtt == null) priletraOtt = new PriletraOtt(callBack);
        priletraOtt.setCallBack(callBack);
        return priletraOtt;
    }

    public static int getLinkQuality() {
        return PriletraNative.GetLinkQuality();
    }

    public static boolean isMultiPipeMode() {
        return PriletraNative.GetMultiPipeMode() == 1;
    }

    public void setMultiPipeMode(boolean multiPipeMode) {
        PriletraNative.MultiPipeMode(multiPipeMode);
    }

    public void setAquaAddress(String aquaIp, int connectionsCount, int portBase, int portCount) throws NullPointerException, IllegalArgumentException {
        if (Helper.isNullOrEmpty(aquaIp))
            throw new NullPointerException("Ip should not be null");
        if (connectionsCount <= 0)
            throw new IllegalArgumentException("Aqua connectionsCount should not be less or equal to zero.");

        if (portBase <= 0)
            throw new IllegalArgumentException("Aqua portBase should not be less or equal to zero.");

        if (portCount <= 0)
            throw new IllegalArgumentException("Aqua portCount should not be less or equal to zero.");

        // Clearing first makes a second call replace the earlier servers instead of adding to
        // them. The address is added once per connection, so connectionsCount 3 gives three
        // identical entries, and portBase 5000 with portCount 4 gives ports 5000 to 5003.
        PriletraNative.OptionsClearServers();
        for (int i = 0; i < connectionsCount; i++) {
            PriletraNative.OptionsAddServer(aquaIp);
        }
        // The engine takes the range's lowest and highest port: portCount ports from portBase.
        PriletraNative.OptionsSetPorts(portBase, portBase + portCount - 1);

        // Saved only after every check passed and the native calls returned, so getAquaParams
        // shows the settings that were sent.
        saveCurrentAquaParams(aquaIp, connectionsCount, portBase, portCount);
    }

    private void saveCurrentAquaParams(String aquaIp, int connectionsCount, int portBase, int portCount) {
        aquaParams = new AquaParams();
        aquaParams.setIp(aquaIp);
        aquaParams.setConnectionsCount(connectionsCount);
        aquaParams.setPortBase(portBase);
        aquaParams.setPortCount(portCount);
    }

    public int getCurrentSub() {
        return PriletraNative.GetCurrentSub();
    }

    public int getNetworkThreshold() {
        return PriletraNative.GetSwitchLevel();
    }

    public void setNetworkThreshold(int networkThreshold) {
        PriletraNative.SetSwitchLevel(networkThreshold);
    }

    public boolean isLowLatencyMode() {
        return PriletraNative.GetLowLatencyMode() == 1;
    }

    public void setLowLatencyMode(boolean lowLatencyMode) {
        PriletraNative.LowLatencyMode(lowLatencyMode);
    }

    /**
     * A null date and the epoch date both give time 0, which is passed through unconverted. Only
     * positive times go through convertOriginalToPriletra. Negative times are rejected before
     * anything reaches the native side.
     */
    public void tuneToChannel(int channelId, Date startTime) throws IllegalArgumentException {
        long time = startTime == null ? 0 : startTime.getTime();

        if (time < 0) throw new IllegalArgumentException("Given Time should not be negative.");
        PriletraNative.TuneToChannel(channelId, (time > 0 ? Helper.convertOriginalToPriletra(time) : time), "", 0);
    }

    /**
     * Takes the same steps and checks as tuneToChannel.
     */
    public void tuneToChannel2(int channelId, Date startTime) throws IllegalArgumentException {
        long time = startTime == null ? 0 : startTime.getTime();

        if (time < 0) throw new IllegalArgumentException("Given Time should not be negative.");
        PriletraNative.TuneToChannel(channelId, (time > 0 ? Helper.convertOriginalToPriletra(time) : time), "", 0);
    }

    /**
     * Live is requested as time 0, which tuneToChannel passes on without conversion.
     */
    public void tuneToLive(int channelId) {
        tuneToChannel(channelId, null);

    }

    /**
     * Returns null when the JSON cannot be parsed or has no bitratelist array. Each entry is read
     * as a string and parsed as an int, so {"bitratelist":["800","1500"]} gives [800, 1500].
     */
    public List<Integer> getBitrateList() {
        String bitrateList = PriletraNative.GetBitrateListJSON();

        try {
            JSONObject bitrateJson = new JSONObject(bitrateList);
            JSONArray bitrateArray = bitrateJson.getJSONArray("bitratelist");
            int arraySize = bitrateArray.length();
            List<Integer> resultList = new ArrayList<Integer>(arraySize);
            for (int i = 0; i < arraySize; i++) {
                String valueStr = bitrateArray.getString(i);
                int value = Integer.parseInt(valueStr);
                resultList.add(value);
            }

            return resultList;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public AquaParams getAquaParams() {
        return aquaParams;
    }
}
