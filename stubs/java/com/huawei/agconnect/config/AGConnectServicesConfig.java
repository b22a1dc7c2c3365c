// Stand-in for Huawei AppGallery Connect config (com.huawei.agconnect.config, not served): reads
// values from the app's assets/agconnect-services.json by a "section/key" path, e.g.
// "client/app_id". Without that file (this app ships none) every value is null.
package com.huawei.agconnect.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AGConnectServicesConfig {
    private static final String FILE_NAME = "agconnect-services.json";

    private final JSONObject root;

    private AGConnectServicesConfig(JSONObject root) {
        this.root = root;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        JSONObject root = null;
        try (InputStream in = context.getAssets().open(FILE_NAME)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            root = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // No config file in the app: every value is null.
        }
        return new AGConnectServicesConfig(root);
    }

    /** The value at a "/"-separated path, or null when the file or the path is missing. */
    public String getString(String path) {
        if (root == null || path == null) return null;
        String[] keys = path.split("/");
        JSONObject node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            node = node.optJSONObject(keys[i]);
            if (node == null) return null;
        }
        Object value = node.opt(keys[keys.length - 1]);
        return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
    }
}
