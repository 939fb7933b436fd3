// Stand-in for the APICloud engine's UZModuleContext: one JavaScript call, its parameters and its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

public class UZModuleContext {
    /** The script's callback: ret, err (null on success) and whether it is the last answer. */
    public interface Callback {
        void answer(JSONObject ret, JSONObject err, boolean last);
    }

    private final JSONObject params;
    private final Context context;
    private final Callback callback;

    public UZModuleContext(JSONObject params, Context context, Callback callback) {
        this.params = params;
        this.context = context;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public Context getContext() {
        return context;
    }

    public void success(JSONObject ret, boolean last) {
        callback.answer(ret, null, last);
    }

    public void error(JSONObject ret, JSONObject err, boolean last) {
        callback.answer(ret, err, last);
    }
}
