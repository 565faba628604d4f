// Stand-in for Capacitor's JSObject: Capacitor's Android bridge cannot be built or run here (see
// README.md). A JSONObject whose put needs no try and returns this JSObject, so calls chain.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {
            // Only a null name or a NaN number is refused; the value is then left out.
        }
        return this;
    }
}
