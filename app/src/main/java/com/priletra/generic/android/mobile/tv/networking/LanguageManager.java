/*
 * Sends the chosen language id to the middleware for the current session. Error replies and
 * exceptions are only logged, and null is returned in every case, so callers cannot tell success
 * from failure.
 */
package com.priletra.generic.android.mobile.tv.networking;

import com.priletra.android.tools.Net;
import com.priletra.android.tools.Priletra;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.repository.Repository;

import org.json.JSONObject;

public class LanguageManager
{
    public static ServerResponse setLanguage(int languageId)
    {
        try {
            // The id goes out unchanged as the lang parameter, alongside the fixed maxq=1.
            String responseString = Net.getStringFromUrl(AppConfig.getMiddlewareUrl() + "?m=ssp&sid="+
                    Repository.getSessionId() + "&lang=" + languageId + "&maxq=1", null);
            JSONObject jObject = new JSONObject(responseString);

            String err = Priletra.isError(jObject);
            if (err != null)
            {
                Util.log("There is some problem with retrieved language json: " + err);
            }

            return null;
        } catch (Exception e) {
            Util.log("There was problem, while setting app language in mw: " + e.toString());
            return null;
        }
    }
}
