/*
 * Wraps the app's private SharedPreferences file. Getters read a staged value first, then the
 * stored one, then a fallback, and save commits only this instance's staged keys in one
 * synchronous commit.
 */
package com.sylator.main.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylator.app.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's stored settings. Setters only stage a change and save() writes the staged changes
 * alone, so two instances that change different settings don't undo each other.
 */
public class ZemSettings {

    private static final String ACCOUNT_CREATED = "accountCreated";
    private static final String SIP_IP = "sipIp";
    private static final String SIP_PORT = "sipPort";
    private static final String SIP_USER = "sipUser";
    private static final String SIP_PASS = "sipPass";
    private static final String OPP_CODE = "oppCode";
    private static final String CONFIGURATION_TYPE = "configurationType";
    private static final String MIN_IN_SEC = "minInSec";
    private static final String PROVISIONING_URL = "provisioningUrl";

    private final SharedPreferences preferences;
    private final Context context;
    /**
     * Keys changed since the last save, holding Boolean, Integer or String values; other instances
     * do not see them until save.
     */
    private final Map<String, Object> staged = new HashMap<>();

    public ZemSettings(Context context) {
        preferences = context.getSharedPreferences("ZemSettings", Context.MODE_PRIVATE);
        this.context = context;
    }

    private Object get(String key, Object fallback) {
        // containsKey rather than a null check, so a staged null is returned as null instead of
        // falling back.
        if (staged.containsKey(key)) return staged.get(key);
        // Reads the whole file's map on each call; after setSipPort on this instance, getSipPort
        // here returns the new string before save while a fresh ZemSettings still sees the old
        // one.
        Object stored = preferences.getAll().get(key);
        return stored != null ? stored : fallback;
    }

    public void save() {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Object> change : staged.entrySet()) {
            // The value's runtime type picks the editor method, so a key must always be staged
            // with the type its getter casts to.
            if (change.getValue() instanceof Boolean) {
                editor.putBoolean(change.getKey(), (Boolean) change.getValue());
            } else if (change.getValue() instanceof Integer) {
                editor.putInt(change.getKey(), (Integer) change.getValue());
            } else {
                // A null string removes the key, so its getter then returns the fallback again.
                editor.putString(change.getKey(), (String) change.getValue());
            }
        }
        // commit writes on the calling thread before returning; clearing afterwards leaves later
        // getters reading the file.
        editor.commit();
        staged.clear();
    }

    public boolean isAccountCreated() {
        // The stored value must be a Boolean for this cast; false until the flag is saved.
        return (Boolean) get(ACCOUNT_CREATED, false);
    }

    public void setIsAccountCreated(boolean created) {
        staged.put(ACCOUNT_CREATED, created);
    }

    public String getSipIp() {
        return (String) get(SIP_IP, "");
    }

    public void setSipIp(String ip) {
        staged.put(SIP_IP, ip);
    }

    public String getSipPort() {
        return (String) get(SIP_PORT, "");
    }

    public void setSipPort(String port) {
        staged.put(SIP_PORT, port);
    }

    public String getSipUser() {
        return (String) get(SIP_USER, "");
    }

    public void setSipUser(String user) {
        staged.put(SIP_USER, user);
    }

    public String getSipPass() {
        return (String) get(SIP_PASS, "");
    }

    public void setSipPass(String pass) {
        staged.put(SIP_PASS, pass);
    }

    public String getOppCode() {
        return (String) get(OPP_CODE, "");
    }

    public void setOppCode(String code) {
        staged.put(OPP_CODE, code);
    }

    public int getConfigurationType() {
        // Saved with putInt, so it comes back as an Integer; 0 when never set.
        return (Integer) get(CONFIGURATION_TYPE, 0);
    }

    public void setConfigurationType(int type) {
        staged.put(CONFIGURATION_TYPE, type);
    }

    public String getMinInSec() {
        return (String) get(MIN_IN_SEC, "");
    }

    public void setMinInSec(String minInSec) {
        staged.put(MIN_IN_SEC, minInSec);
    }

    /** The provisioning server; the string resource unless a run or test stored another. */
    public String getProvisioningUrl() {
        // The resource string is only the fallback; a value stored under provisioningUrl wins over
        // it.
        return (String) get(PROVISIONING_URL, context.getString(R.string.provisioning_url));
    }
}
