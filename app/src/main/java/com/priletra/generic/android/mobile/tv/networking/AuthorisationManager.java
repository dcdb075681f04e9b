/*
 * Logs a user in and out against the middleware, sending each request with Repository's session id
 * and writing the answers into the shared Account held by Repository. A password login runs in a
 * fixed order: the uin request, saving the credentials, the gud request for name and logo, which
 * chains into the guk request for username, hash and salt, then the gst request for status, and
 * last the debug-permission check. The SilkID paths run the same chain from gud onward without
 * sending a password. A failing stage calls a retry helper that pauses one second and re-enters
 * that stage. All helpers share one static counter, so callers reset retryCounter to 0 before
 * starting each stage.
 */
package com.priletra.generic.android.mobile.tv.networking;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.priletra.android.tools.Net;
import com.priletra.android.tools.Priletra;
import com.priletra.android.tools.StrPair;
import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Account;
import com.priletra.android.tools.config.AppConfig;
import com.priletra.generic.android.mobile.tv.App;
import com.priletra.generic.android.mobile.tv.repository.Repository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Class which manages user logging in and user logging out
 *
 */
public class AuthorisationManager {

    /**
     * Shared by every retry helper below and counts the retries of whichever stage is running. It
     * must be set to 0 before a new stage starts, or that stage inherits the attempts left over
     * from the one before.
     */
    private static int retryCounter = 0;
    /**
     * With the check retryCounter > MAX_RETRY, a helper retries while the counter is 0 through 5.
     * A stage started with the counter at 0 therefore gets its first try plus 6 retries, 7
     * attempts in all, before the helper gives up and returns null.
     */
    private static final int MAX_RETRY = 5;
    /** "user:password" (as sent at login) of this run's last login, for the silent re-login; in memory only. */
    private static String temporaryCredentials;


    /**
     * Pauses, then calls login again, which comes back here on each further failure. When the
     * attempts run out it resets the counter, clears the Repository account so no user counts as
     * logged in, and returns null. login also returns null on success, so only
     * INCORRECT_CREDENTIALS stands out in the result.
     */
    private static ServerResponse retryLogin(AppCompatActivity caller, Account acc) {
        if (retryCounter > MAX_RETRY){
            retryCounter = 0;
            Repository.setAccount(null);
            return null;
        }
        retryCounter++;

        Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
        Util.log("Retrying (" + retryCounter + ") to login");
        return login(caller, acc);
    }

    /**
     * Same pattern for the SilkID login: it re-enters loginSilkId with the same caller and
     * account, and when it gives up it clears the Repository account.
     */
    private static ServerResponse retryLoginSilkId(AppCompatActivity caller, Account acc) {
        if (retryCounter > MAX_RETRY){
            retryCounter = 0;
            Repository.setAccount(null);
            return null;
        }
        retryCounter++;

        Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
        Util.log("Retrying (" + retryCounter + ") to login");
        return loginSilkId(caller, acc);
    }



    /**
     * Retry for the gud stage. Unlike the login helpers, it leaves the Repository account in place
     * when it gives up. A retry that succeeds goes on to the guk stage as loadUserData does, so
     * its result is that stage's result.
     */
    private static ServerResponse retryLoadUserData() {
        if (retryCounter > MAX_RETRY){
            retryCounter = 0;
            return null;
        }
        retryCounter++;

        Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
        Util.log("Retrying (" + retryCounter + ") to loadUserData");
        return loadUserData();
    }

    /**
     * SilkID variant of the gud retry. It re-enters loadUserDataSilkId, which chains into the
     * SilkID guk stage once it succeeds.
     */
    private static ServerResponse retryLoadUserDataSilkId() {
        if (retryCounter > MAX_RETRY){
            retryCounter = 0;
            return null;
        }
        retryCounter++;

        Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
        Util.log("Retrying (" + retryCounter + ") to loadUserData");
        return loadUserDataSilkId();
    }

    /**
     * Retry for the guk stage. The stage returns null both when it succeeds and when the attempts
     * run out.
     */
    private static ServerResponse retryLoadLoggedUserAuthorizationData() {
        if (retryCounter > MAX_RETRY){
            retryCounter = 0;
            return null;
        }
        retryCounter++;

        Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
        Util.log("Retrying (" + retryCounter + ") to loadLoggedUserAuthorizationData");
        return loadLoggedUserAuthorizationData();
    }

    /**
     * SilkID variant of the guk retry, re-entering loadLoggedUserAuthorizationDataSilkId.
     */
    private static ServerResponse retryLoadLoggedUserAuthorizationDataSilkId() {
        Log.e("bugFix", "retryLoadLoggedUserAuthorizationDataSilkId in AuthorisationManager");
        if (retryCounter > MAX_RETRY){
            retryCounter = 0;
            return null;
        }
        retryCounter++;

        Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
        Util.log("Retrying (" + retryCounter + ") to retryLoadLoggedUserAuthorizationDataSilkId");
        return loadLoggedUserAuthorizationDataSilkId();
    }


    /**
     * Re-sends the out request. temporaryCredentials was already cleared by the first logOut call,
     * so giving up here does not bring them back.
     */
    private static ServerResponse retryLogout() {
        if (retryCounter > MAX_RETRY){
            retryCounter = 0;
            return null;
        }
        retryCounter++;

        Util.suspendThread(TimeUnit.SECONDS.toMillis(1));
        Util.log("Retrying (" + retryCounter + ") to logOut");
        return logOut();
    }

    /**
     * method which reads the credentials kept in memory by this run's last login and
     * uses them to log in
     */
    public static ServerResponse loginTemporarily() {
        // Returns INCORRECT_CREDENTIALS only when the middleware rejects the pair kept in memory.
        // Success, no current activity, five failed attempts and any exception all return null. If
        // no login has saved credentials in this run, temporaryCredentials is null, split throws,
        // and the catch turns that into null.
        try {
            Util.log("Trying to login temporarily...");

            Activity context = App.getCurrentActivity();
            if (context == null) return null;
            // saveCredentialsKey builds the pair as user + ":" + password, so part 0 is the user
            // name and part 1 the password. A value with no ":" makes reading part 1 throw, and
            // the catch below handles it.
            String[] credentialsParts = temporaryCredentials.split(":");

            Util.log("Temporary credentials loaded");

            List<StrPair> vars = new ArrayList<>();
            vars.add(new StrPair("un",credentialsParts[0]));
            vars.add(new StrPair("pwd",credentialsParts[1]));


            /* up to 5 retries */
            int retries;
            // This loop has no pause between attempts and does not use the shared retryCounter. A
            // rejection (data "-1" or "s_no_profile", or error code 101) ends it at once, and any
            // other error tries again. Example: errors on tries 0 through 4 leave retries at 5
            // after the loop.
            for (retries=0; retries<5; retries++) {
                JSONObject json = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl() + "?m=uin&sid=" + Repository.getSessionId(), vars));
                String error = Priletra.isError(json);
                if (error == null) break;

                if (json.getString("data").equals("-1") ||
                        json.getString("data").equals("s_no_profile") || Priletra.getErrorCode(json) == 101) {
                    Repository.setAccount(null);
                    return ServerResponse.INCORRECT_CREDENTIALS;
                }

                Util.log("retrieved login user json contains some error: " + error);
                Util.log("retrying reload ("+retries+")");
            }
            // no login after 5 tries: the user data is not loaded as if logged in
            if (retries == 5) return null;

            // From here the order matches login after a successful uin request, but the
            // credentials are not saved again.
            retryCounter = 0;
            loadUserData();

            retryCounter = 0;
            loadUserStatus();

            retryCounter = 0;
            isUserDebuggable(Repository.getAccount().getUserName());
        }
        catch (Exception e) {
            Util.log("Problem in loginTemporarily: " + e.toString());
        }
        return null;
    }

    /**
     * Unlike the rest of the class, this is an instance method. It sends the SILK_ID_KEY value
     * that loginSilkId stored in preferences with the kin request for the current session, then
     * runs the same gud, gst and debug-check chain as loginSilkId. The kin response is only
     * logged. A failed kin request is logged too, and the chain still runs.
     */
    public void loadCredentialsKeySilkId() {
        Log.e("bugFix", "in loadCredentialsKeySilkId");
        JSONObject credentialsKeyJson = null;
        // The current activity must be an AppCompatActivity or the cast throws. There is no catch
        // around this line or around the chain at the end of the method.
        AppCompatActivity caller = (AppCompatActivity)App.getCurrentActivity();

        String credentialsKey = Util.get(caller, "SILK_ID_KEY", null);
        List<StrPair> vars = new ArrayList<>();
        vars.add(new StrPair("key",credentialsKey));
        Log.e("bugFix", "credentialsKey in load credential is set: " + (credentialsKey != null));
        Log.e("bugFix", "credentialsKey in load getSessionId is >>>> " + Repository.getSessionId());

        try {
            credentialsKeyJson = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl()+"?m=kin&sid="+Repository.getSessionId(), vars));
            Log.e("bugFix", "trying credentialsKeyJson");
        }
        catch (Exception e) {
            Log.e("bugFix", "trying credentialsKeyJson with error " + e);
            Util.log("There was some problem while loading credentials key: "+e.toString());
        }
        Log.e("bugFix", "credentialsKeyJson is " + credentialsKeyJson);

        retryCounter = 0;
        Log.e("bugFix", "step 3. loginSilkId in AuthorisationManager loadUserDataSilkId()");
        loadUserDataSilkId();

        retryCounter = 0;
        Log.e("bugFix", "step 15. loginSilkId in AuthorisationManager loadUserStatusSilkId()");
        loadUserStatusSilkId();

        retryCounter = 0;
        // The account is non-null here because loadUserDataSilkId creates one when Repository has
        // none, and none of the SilkID retry helpers for gud, guk or gst clear it.
        Log.e("bugFix", "potential step 18. loginSilkId in AuthorisationManager " + Repository.getAccount().getUserName());
        isUserDebuggable(Repository.getAccount().getUserName());
    }


    /**
     * Logs in with a SilkID key and token that Repository already holds, not with a user name and
     * password. Both values are copied into preferences, then the gud/guk, gst and debug stages
     * run against the current session id. There is no uin request on this path. Any exception in
     * these steps re-enters through retryLoginSilkId with the same caller and account.
     */
    public static ServerResponse loginSilkId(AppCompatActivity caller, Account accountTmp) {
        try {
            if (caller==null) caller = (AppCompatActivity) App.getCurrentActivity();

            Log.e("bugFix", "key is set: " + (Repository.getSaveUserKey() != null));

            // Keeping the key under SILK_ID_KEY is what lets loadCredentialsKeySilkId read it back
            // later.
            Util.add(caller, "SILK_ID_KEY", Repository.getSaveUserKey());
            Util.add(caller, "SILK_ID_TOKEN", Repository.getSilkIdToken());

            Log.e("bugFix", "now key is set: " + (Util.get(caller, "SILK_ID_KEY", null) != null));


            retryCounter = 0;
            Log.e("bugFix", "step 3. loginSilkId in AuthorisationManager loadUserDataSilkId()");
            loadUserDataSilkId();

            retryCounter = 0;
            Log.e("bugFix", "step 15. loginSilkId in AuthorisationManager loadUserStatusSilkId()");
            loadUserStatusSilkId();

            retryCounter = 0;
            Log.e("bugFix", "potential step 18. loginSilkId in AuthorisationManager " + Repository.getAccount().getUserName());
            // The SilkID guk stage sets only the full name, not the user name, so this check uses
            // whatever user name the Account already had. If that name is empty or null,
            // isUserDebuggable returns without a request.
            isUserDebuggable(Repository.getAccount().getUserName());
        }
        catch (Exception e) {
            Util.log("There was some problem while trying to log in user: "+e.toString());
            Log.e("bugFix", "loginSilkId in AuthorisationManager catch e is " + e);
            return retryLoginSilkId(caller, accountTmp);
        }
        return null;
    }

    /**
     * method which is performing login
     */
    public static ServerResponse login(AppCompatActivity caller, Account accountTmp) {
        // account starts as the passed account. If credentials are stored, they fill either the
        // passed account or Repository's account, which is created if missing, and
        // keepUserLoggedIn is set so saveCredentialsKey writes them back. With nothing stored,
        // accountTmp must carry the typed user name and password.
        Account account = accountTmp;
        try {
            if (caller==null) caller = (AppCompatActivity) App.getCurrentActivity();

            String credentials = Util.get(caller, "CREDENTIALS_KEY", null);

            // Stored credentials win over typed ones: if the passed account already has a name and
            // password, a saved "user:pass" value overwrites both.
            if ((credentials != null)&&(!("".equals(credentials)))) {
                account = (accountTmp!=null)?accountTmp:Repository.getAccount();
                // no account information is already set
                if (account==null) {
                    account = new Account();
                    Repository.setAccount(account);
                }

                // stored credentials have the form username:password
                String[] credentialsParts = credentials.split(":");
                // A stored value with no ":" splits into one part. That value is dropped from
                // preferences and the Repository account is cleared, ending the login with null.
                if (credentialsParts.length > 1) {
                    account.setUserName(credentialsParts[0]);
                    account.setPassword(credentialsParts[1]);
                    account.keepUserLoggedIn(true);
                }
                else {
                    Util.remove(caller, "CREDENTIALS_KEY");
                    Repository.setAccount(null);
                    return null;
                }
            }

            // if no account data could be found, logged user is not verified and no need to continue the login
            if (account == null) return null;

            List<StrPair> vars = new ArrayList<>();
            vars.add(new StrPair("un",account.getUserName()));
            vars.add(new StrPair("pwd",account.getPassword()));

            // Sends un and pwd with the uin request. The session id comes from Repository, so a
            // session must exist before login is called.
            JSONObject json = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl() + "?m=uin&sid=" + Repository.getSessionId(), vars));
            String error = Priletra.isError(json);
            if (error != null) {
                if (json.getString("data").equals("-1") ||
                        json.getString("data").equals("s_no_profile") || Priletra.getErrorCode(json) == 101) {
                    // the account made from the stored credentials goes; a SilkID account stays. The
                    // refused credentials go too, else they would replace those typed at the next login
                    if (credentials != null) {
                        Repository.setAccount(null);
                        Util.remove(caller, "CREDENTIALS_KEY");
                    }
                    return ServerResponse.INCORRECT_CREDENTIALS;
                }

                // Any error that is not a rejection is retried through retryLogin, which counts on
                // the shared retryCounter. login does not reset that counter on entry.
                Util.log("retrieved login user json contains some error: " + error);
                return retryLogin(caller, account);
            }

            // Credentials are saved only after the middleware accepts them, so a rejected pair is
            // never written back. saveCredentialsKey also places them in temporaryCredentials for
            // loginTemporarily.
            retryCounter = 0;
            saveCredentialsKey(caller, account);

            retryCounter = 0;
            // The result of loadUserData, which also covers the guk stage, is ignored. Status and
            // debug checks run even if that stage gave up.
            loadUserData();

            retryCounter = 0;
            loadUserStatus();

            retryCounter = 0;
            isUserDebuggable(Repository.getAccount().getUserName());
        }
        catch (Exception e) {
            Util.log("There was some problem while trying to log in user: "+e.toString());
            // Network, JSON and other exceptions re-enter login with the account built so far.
            // Stored credentials, if any, are read again on that retry.
            return retryLogin(caller, account);
        }
        return null;
    }


    /**
     * method which loads debug permissions from the debug url and checks them for the given user
     */
    private static void isUserDebuggable(String userName) {
        // Skips all work when debug mode is already on. Otherwise it fetches the debug URL with no
        // parameters and hands the JSON and user name to AppConfig.isUserDebuggable. An empty or
        // missing URL or user name skips the request. Any failure is only logged, so a login never
        // fails on this step.
        if (AppConfig.isDebugMode()) return;

        String debugUrl = AppConfig.getDebugUrl();

        if (Util.isEmptyOrNull(debugUrl) || Util.isEmptyOrNull(userName)) return;

        try {
            JSONObject debugData = new JSONObject(Net.getStringFromUrl(debugUrl, null));
            AppConfig.isUserDebuggable(debugData, userName);
            Log.e("bugFix", "step 15. isUserDebuggable in AuthorisationManager user is debuggable");
        }
        catch (Exception e) {
            Util.log("Some problem while trying to get information about debug permissions: "+e.toString());
            Log.e("bugFix", "step 15. isUserDebuggable in AuthorisationManager user is not debuggable e is " +e);
        }
    }


    /**
     * Same parsing as loadUserData, plus extra logging. On success it chains into the SilkID guk
     * stage instead of the regular one, and its result is that stage's result.
     */
    private static ServerResponse loadUserDataSilkId() {
        Log.e("bugFix", "step 4. loadUserDataSilkId in AuthorisationManager");
        Util.log("Trying to load User name and image from server");
        Account account = Repository.getAccount();
        // no account information is set yet
        if (account == null) {
            account = new Account();
            Repository.setAccount(account);
        }

        try {
            Log.e("bugFix", "step 5. loadUserDataSilkId in AuthorisationManager in try session id = " + Repository.getSessionId());
            JSONObject userDataJson = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl()+"?m=gud&sid="+Repository.getSessionId(), null));
            Log.e("bugFix", "step 6. loadUserDataSilkId in AuthorisationManager in try userDataJson =" + userDataJson);
            Util.log("loaded logged user data: " + userDataJson);
            // An error reply and any exception both go to the retry helper. A reply without a data
            // node is accepted and leaves the account unchanged.
            if (Priletra.isError(userDataJson) != null) {
                Log.e("bugFix", "step 7. loadUserDataSilkId in AuthorisationManager in return retryLoadUserDataSilkId");
                return retryLoadUserDataSilkId();
            }

            if (userDataJson.has("data")) {
                // if JSON has data node, parse it
                JSONObject dataJson = userDataJson.getJSONObject("data");
                // name and logo are parsed separately: a failure on the name still lets the logo
                // be read. Neither failure counts as an error, so neither leads to a retry.
                if (dataJson.has("name")) {
                    String fullName = "";
                    try {
                        fullName = dataJson.getString("name");
                        Util.log("fullName: "+fullName);
                        account.setFullName(fullName);
                    }
                    catch (Exception e) {
                        Util.log("There was some problem while parsing logged user's username: " + e.toString());
                    }
                }
                else {
                    Util.log("User data json does not contains logged user's username: "+dataJson);
                }

                if (dataJson.has("logo")) {
                    String iconUrl = "";
                    try {
                        iconUrl = dataJson.getString("logo");
                        account.setIconUrl(iconUrl);
                    }
                    catch (Exception e) {
                        Util.log("There was some problem while parsing logged user's image url: " + e.toString());
                    }
                }
                else {
                    Util.log("User data json does not contains logged user's image url: "+dataJson);
                }


            }
        }
        catch (Exception e) {
            Util.log("Problem in loadUserData: "+e.toString());
            Log.e("bugFix", "step 8. loadUserDataSilkId in AuthorisationManager in catch retryLoadUserDataSilkId");
            return retryLoadUserDataSilkId();
        }

        // The counter is reset before chaining so the guk stage starts with a full set of
        // attempts.
        retryCounter = 0;
        Log.e("bugFix", "step 9. loadUserDataSilkId in AuthorisationManager in return loadLoggedUserAuthorizationDataSilkId");
        return loadLoggedUserAuthorizationDataSilkId();

    }

    /**
     * method which retrieves logged user data (full name, logo)
     */
    private static ServerResponse loadUserData() {
        // Makes sure Repository holds an Account, then fills the full name and icon URL from the
        // gud reply. The account is created first because the later stages read
        // Repository.getAccount() and write to it without a null check.
        Util.log("Trying to load User name and image from server");
        Account account = Repository.getAccount();
        // no account information is set yet
        if (account == null) {
            account = new Account();
            Repository.setAccount(account);
        }

        try {
            JSONObject userDataJson = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl()+"?m=gud&sid="+Repository.getSessionId(), null));
            Util.log("loaded logged user data: " + userDataJson);
            if (Priletra.isError(userDataJson) != null) {
                return retryLoadUserData();
            }

            // A reply without a data node passes as success, leaving name and logo as they were,
            // and the chain still moves on to guk.
            if (userDataJson.has("data")) {
                JSONObject dataJson = userDataJson.getJSONObject("data");
                // A missing key is only logged. A value that cannot be read as a string is logged
                // and skipped, and the other field is still tried.
                if (dataJson.has("name")) {
                    String fullName = "";
                    try {
                        fullName = dataJson.getString("name");
                        Util.log("fullName: "+fullName);
                        account.setFullName(fullName);
                    }
                    catch (Exception e) {
                        Util.log("There was some problem while parsing logged user's username: " + e.toString());
                    }
                }
                else {
                    Util.log("User data json does not contains logged user's username: "+dataJson);
                }

                if (dataJson.has("logo")) {
                    String iconUrl = "";
                    try {
                        iconUrl = dataJson.getString("logo");
                        account.setIconUrl(iconUrl);
                    }
                    catch (Exception e) {
                        Util.log("There was some problem while parsing logged user's image url: " + e.toString());
                    }
                }
                else {
                    Util.log("User data json does not contains logged user's image url: "+dataJson);
                }

            }
        }
        catch (Exception e) {
            Util.log("Problem in loadUserData: "+e.toString());
            return retryLoadUserData();
        }

        retryCounter = 0;
        return loadLoggedUserAuthorizationData();
    }

    /**
     * method which loads logged user authorization data like username , hash and salt
     */
    private static ServerResponse loadLoggedUserAuthorizationData() {
        // Fills username, hash and salt from the guk reply's data node, each only if present, so
        // absent keys keep their earlier values. Unlike the gud stage it does not call
        // Priletra.isError, so only an exception leads to a retry. That covers network or JSON
        // failures and a data value that is not an object, since the cast then throws. The method
        // returns null on success and when the retries run out.
        Util.log("Trying to load logged user authorization data like username , hash and salt");
        Account account = Repository.getAccount();

        try {
            JSONObject jsonObject = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl()+"?m=guk&sid="+Repository.getSessionId(), null));
            if (jsonObject.has("data")) {
                JSONObject dataJson = (JSONObject)jsonObject.get("data");

                String userName = "";
                String hash = "";
                String salt = "";

                if (dataJson.has("username")) {
                    userName = dataJson.getString("username");
                    Util.log("User name: "+userName);
                    account.setUserName(userName);
                }

                if (dataJson.has("hash")) {
                    hash = dataJson.getString("hash");
                    account.setHash(hash);
                }

                if (dataJson.has("salt")) {
                    salt = dataJson.getString("salt");
                    account.setSalt(salt);
                }

            }
        }

        catch (Exception e) {
            Util.log("There was some problem while trying to retrieve logged user authorization data like username , hash and salt");
            return retryLoadLoggedUserAuthorizationData();
        }

        retryCounter = 0;
        return null;
    }


    /**
     * Works like loadLoggedUserAuthorizationData, except that the user name is not stored on the
     * account. Instead, part of it becomes the full name, replacing the name set from gud.
     */
    private static ServerResponse loadLoggedUserAuthorizationDataSilkId() {
        Util.log("Trying to load logged user authorization data like username , hash and salt");
        Account account = Repository.getAccount();

        Log.e("bugFix", "step 10. loadLoggedUserAuthorizationDataSilkId in AuthorisationManager");
        try {
            JSONObject jsonObject = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl()+"?m=guk&sid="+Repository.getSessionId(), null));
            Log.e("bugFix", "step 11. loadLoggedUserAuthorizationDataSilkId in AuthorisationManager jsonObject is " + jsonObject);
            if (jsonObject.has("data")) {
                JSONObject dataJson = (JSONObject)jsonObject.get("data");


                Log.e("bugFix", "step 12. loadLoggedUserAuthorizationDataSilkId in AuthorisationManager dataJson is " + dataJson);

                String userName = "";
                String hash = "";
                String salt = "";

                if (dataJson.has("username")) {
                    userName = dataJson.getString("username");
                    Util.log("User name: "+userName);

                    Log.e("bugFix", "step 13. loadLoggedUserAuthorizationDataSilkId in AuthorisationManager userName is " + userName);

                    // the displayed name is the part of the username before "_"
                    String name = userName.substring(0, userName.indexOf("_"));

                    // Example: "anna_42" gives "anna". A user name with no "_" makes indexOf
                    // return -1, so substring throws. The catch then sends the stage to its retry
                    // helper, and the full name from gud stays.
                    account.setFullName(name);
                    Repository.getAccount().setFullName(name);
                }

                if (dataJson.has("hash")) {
                    hash = dataJson.getString("hash");
                    account.setHash(hash);
                }

                if (dataJson.has("salt")) {
                    salt = dataJson.getString("salt");
                    account.setSalt(salt);
                }

            }
        }

        catch (Exception e) {
            Util.log("There was some problem while trying to retrieve logged user authorization data like username , hash and salt");

            Log.e("bugFix", "step 14. loadLoggedUserAuthorizationDataSilkId in AuthorisationManager retryLoadLoggedUserAuthorizationData");
            return retryLoadLoggedUserAuthorizationDataSilkId();
        }

        retryCounter = 0;
        return null;
    }

    /**
     * method which loads logged user status and status message
     */

    private static void loadUserStatusSilkId() {
        // Reads stat and msg from the gst reply; both must be present or neither is stored. Error
        // replies and exceptions are only logged, with no retry, so the account keeps its earlier
        // status and the login carries on.
        Log.e("bugFix", "step 16. loadUserStatusSilkId in AuthorisationManager");
        Util.log("Trying to load logged user status");
        Account account = Repository.getAccount();

        try {
            JSONObject userStatusJson = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl()+"?m=gst&sid="+Repository.getSessionId(), null));


            Log.e("bugFix", "step 17. loadUserStatusSilkId in AuthorisationManager userStatusJson is " + userStatusJson);
            String error = Priletra.isError(userStatusJson);
            if (error != null) {
                Util.log("can not retrieve user status: "+error);
                return;
            }

            if (userStatusJson.has("data")) {
                JSONObject dataJson = userStatusJson.getJSONObject("data");
                if (dataJson.has("stat") && dataJson.has("msg")) {
                    int status = dataJson.getInt("stat");
                    String message = dataJson.getString("msg");
                    account.setStatus(status);
                    account.setMessage(message);
                }
                else {
                    Util.log("User status json does not contains stat or msg or both!");
                }
            }
            else Util.log("user status json does not contains data!");
        }
        catch (Exception e) {
            Util.log("problem with loadUserStatus: "+e.toString());
        }

    }

    /**
     * Same gst handling as loadUserStatusSilkId, without the extra log lines. It is the status
     * stage of login and loginTemporarily.
     */
    private static void loadUserStatus() {
        Util.log("Trying to load logged user status");
        Account account = Repository.getAccount();

        try {
            JSONObject userStatusJson = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl()+"?m=gst&sid="+Repository.getSessionId(), null));

            String error = Priletra.isError(userStatusJson);
            if (error != null) {
                Util.log("can not retrieve user status: "+error);
                return;
            }

            if (userStatusJson.has("data")) {
                JSONObject dataJson = userStatusJson.getJSONObject("data");
                if (dataJson.has("stat") && dataJson.has("msg")) {
                    int status = dataJson.getInt("stat");
                    String message = dataJson.getString("msg");
                    account.setStatus(status);
                    account.setMessage(message);
                }
                else {
                    Util.log("User status json does not contains stat or msg or both!");
                }
            }
            else Util.log("user status json does not contains data!");
        }
        catch (Exception e) {
            Util.log("problem with loadUserStatus: "+e.toString());
        }

    }
// load profile data to compute the time difference between middleware and device
    public static void loadSilkUserStatus() {
        // Fetches the profile data for the current session. When its data node has a positive
        // time, it stores the middleware clock minus the device clock in Repository. The name
        // check only logs. time is read as a string and parsed as a count of milliseconds; a
        // non-numeric value throws, is caught and logged, and leaves the stored difference as it
        // was.
        Log.e("newEPG", "Trying to load logged user status for middleware time");
        Util.log("Trying to load logged user status for middleware time");

        try {
            JSONObject userStatusJson = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl()+"?m=get-profile-data-with-packinfo&sid="+Repository.getSessionId(), null));

            String error = Priletra.isError(userStatusJson);
            if (error != null) {
                Log.e("newEPG", "can not retrieve user status: "+error);
                Util.log("can not retrieve user status: "+error);
                return;
            }
            Log.e("newEPG", "Retrieved user status: "+userStatusJson);
            Util.log("Retrieved user status: "+userStatusJson);
            if (userStatusJson.has("data")) {
                JSONObject dataJson = userStatusJson.getJSONObject("data");
                if (dataJson.has("name")) {
                    Log.e("newEPG", "user status json contains name : "+ dataJson.has("name"));
                    Util.log("user status json contains name : "+dataJson.has("name"));
                }
                else {
                    Log.e("newEPG", "user status json does not contains name!");
                    Util.log("user status json does not contains name!");
                }
                if (dataJson.has("time")) {
                    long mids = Long.parseLong(dataJson.getString("time"));
                    if (mids > 0) {
                        Log.e("newEPG", "Middleware Current Time is => " + Priletra.millisecondsToDate(mids));
                        Util.log("Middleware Current Time is => " + Priletra.millisecondsToDate(mids));
                        // Example: a middleware time of 1000005000 against a device time of
                        // 1000000000 gives +5000, meaning the middleware is 5 seconds ahead. A
                        // negative value means the device clock is ahead.
                        long timeDiff = mids - System.currentTimeMillis();
                        Log.e("newEPG", "Time Difference Between Middleware To Device System Time is => " + Priletra.millisecondsToTime(timeDiff));
                        Util.log("Time Difference Between Middleware To Device System Time is => " + Priletra.millisecondsToTime(timeDiff));
                        Repository.setTimeDiffBetwLocalToServer(timeDiff);
                    }
                }
                else {
                    Log.e("newEPG", "user status json does not contains time!");
                    Util.log("user status json does not contains time!");
                }
            }
            else {
                Log.e("newEPG", "user status json does not contains data!");
                Util.log("user status json does not contains data!");
            }
        }
        catch (Exception e) {
            Log.e("newEPG", "problem with loadSilkUserStatus: "+e);
            Util.log("problem with loadSilkUserStatus: "+e);
        }

    }


    /**
     * method which saves in the shared preferences credential key which will be used in auto login
     */
    private static void saveCredentialsKey(AppCompatActivity caller, Account acc) {
        // if account data to be set or removed is null, return
        if (acc == null) return;

        // keep user credentials in memory for this run only; a copy stored by an older version goes
        temporaryCredentials = acc.getUserName()+":"+acc.getPassword();
        // temporaryCredentials is set whether or not the user chose to stay logged in, so
        // loginTemporarily can log in again during this run either way.
        Util.remove(caller, "USER_CREDENTIALS_TMP");

        // if user does not want to be logged in, remove credentials and return
        if (!acc.keepUserLoggedIn()) {
            // This also removes any pair an earlier login saved, so automatic login stops once a
            // login runs with keepUserLoggedIn false.
            Util.remove(caller, "CREDENTIALS_KEY");
            Util.log("Remove credentials key");
            return;
        }

        // if user wants to be logged in, proceed with saving credentials key in the shared preferences
        try {
            // Stored as user:password, the same form that login splits on ":" when it reads
            // CREDENTIALS_KEY back.
            Util.add(caller
                    , "CREDENTIALS_KEY"
                    , acc.getUserName()+":"+acc.getPassword());
        }
        catch (Exception e) {
            Util.log("There was some problem while trying to save credentials key: "+e.toString());
        }
    }

    /**
     * method which is performing logout
     */
    static ServerResponse logOut() {
        // Cleared before the request, so loginTemporarily stops working even if the out request
        // and all its retries fail. Neither CREDENTIALS_KEY nor the Repository account is touched
        // here, and the method returns null both on success and when retries run out.
        temporaryCredentials = null;
        try {
            JSONObject logOutJson = new JSONObject(Net.getStringFromUrl(AppConfig.getMiddlewareUrl()+"?m=out&sid="+Repository.getSessionId(), null));
            Util.log("logOutJson: " + logOutJson);
            if (Priletra.isError(logOutJson) != null) {
                return retryLogout();
            }
        }
        catch (Exception e) {
            Util.log("There was some error while trying to log out: "+e.toString());
            return retryLogout();
        }

        retryCounter = 0;
        return null;
    }


}
