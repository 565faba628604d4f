// Stand-in for Capacitor's PluginCall: Capacitor's Android bridge cannot be built or run here (see
// README.md). It holds the options that JS passed, as JSON, and what the plugin settled them with.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

    private final JSONObject data;
    // Both stay null while the call is open.
    private JSObject result;
    private String errorMessage;

    public PluginCall(String options) throws JSONException {
        this.data = new JSONObject(options);
    }

    public String getString(String name) {
        return getString(name, null);
    }

    // A missing value, or one that is not a string, gives the default.
    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /**
     * Unlike Capacitor's PluginCall, which sends the outcome to the WebView, resolve and reject
     * here only store it for getResult and getErrorMessage.
     */
    public void resolve(JSObject result) {
        this.result = result;
    }

    public void reject(String message) {
        this.errorMessage = message;
    }

    public JSObject getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
