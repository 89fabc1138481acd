package app.device;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the radio authentication configuration held by the device licence. */
public abstract class AuthConfigParser {
    // The configuration is a JSON object with "key" (four words) and "delta", optionally
    // "initialSum", the index and device type, and a "bluetooth" object of the same form.
    public static JSONObject parseAuthConfig(String text) throws Exception {
        if (text == null || text.trim().isEmpty()) throw new Exception("认证文件为空");
        try {
            JSONObject config = new JSONObject(text.trim());
            if (!config.has("key") || !config.has("delta")) throw new Exception("认证文件格式错误");
            return config;
        } catch (JSONException error) {
            throw new Exception("认证文件格式错误", error);
        }
    }
}
