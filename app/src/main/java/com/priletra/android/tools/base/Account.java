package com.priletra.android.tools.base;

/**
 * The logged-in user. Filled from the middleware calls gud (full name, logo), guk (user name, hash,
 * salt) and gst (status, message); the password is the MD5 of the typed one.
 */
public class Account {

    private String userName;
    private String password;
    private String hash;
    private String salt;
    private String fullName;
    private String iconUrl;
    private int status;
    private String message;
    private boolean keepUserLoggedIn;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Whether the credentials are kept for the next start.
     */
    public boolean keepUserLoggedIn() {
        return keepUserLoggedIn;
    }

    public void keepUserLoggedIn(boolean keepUserLoggedIn) {
        this.keepUserLoggedIn = keepUserLoggedIn;
    }

    /**
     * True once the user key (user name, hash and salt, from guk) is known.
     */
    public boolean hasData() {
        return !isEmpty(userName) && !isEmpty(hash) && !isEmpty(salt);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
