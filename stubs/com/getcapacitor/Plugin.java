// Stand-in for Capacitor's Plugin and the part of its bridge that loads one: Capacitor's Android
// bridge cannot be built or run here (see README.md). It hands the plugin its Context, passes
// events to the listeners registered for them, and runs the permission callback that a request
// names once Android holds its answer.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {

    private Context context;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    // What the bridge does when it loads a plugin.
    public void attach(Context context) {
        this.context = context;
        load();
    }

    public Context getContext() {
        return context;
    }

    public void load() {
    }

    // What a JS addListener call registers.
    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
            listener.accept(data);
        }
    }

    // No dialog runs here: the callback gets the call at once, and the grant is whatever Android
    // holds then, as after the user has answered.
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        boolean declared = false;
        for (Permission permission : annotation.permissions()) {
            declared |= permission.alias().equals(alias);
        }
        if (!declared) {
            call.reject("Permission alias " + alias + " is not declared");
            return;
        }
        try {
            Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            if (!callback.isAnnotationPresent(PermissionCallback.class)) {
                call.reject("Method " + callbackName + " is not a @PermissionCallback");
                return;
            }
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            call.reject("Permission callback " + callbackName + " failed: " + e);
        }
    }
}
