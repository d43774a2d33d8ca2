/*
 * Stand-in for the LCM SDK's application class (a sign-in and billing service this project can't
 * have). It reads the app info from res/raw/appinfo, a JSON object of strings.
 */
package com.sydelix.lcm;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LCMApplication extends Application {

    public Map<String, String> loadAppInfo(Context context) {
        Map<String, String> info = new HashMap<String, String>();
        int id = context.getResources().getIdentifier("appinfo", "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id)) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                info.put(key, json.getString(key));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("res/raw/appinfo can't be read", e);
        }
        return info;
    }
}
