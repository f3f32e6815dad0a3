// Stand-in for the BroadLink smart-home SDK, written for this project because no registry serves it.
package cn.com.broadlink.smarthome;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Plays "a device in reach". Every answer is a JSON object string with "status" (0 ok,
 * -1 SDK not initialised, -2 params not a JSON object, -3 missing ssid / unknown did,
 * -4 unknown control action) and "msg"; on success also, by call:
 * - sdkInit: "settings" (the params, kept).
 * - deviceEasyConfig / deviceAPConfig (params {"ssid", "password"}): "action", "did", "mac", "ssid",
 *   "mode" ("easy"/"ap"); did/mac come from a hash (name UUID) of the ssid; the device is remembered.
 * - deviceProbe: "action", "list" (remembered devices, each {"did", "mac", "ssid", "mode"}).
 * - devicePair (params {"did"}): "action", "did", "id" (int), "key" (32 hex chars), derived from the did.
 * - deviceControl (params {"did", "data": {...}}): action "set" merges data into the device's state,
 *   "get" only reads it; both answer "action", "did", "data" (the whole state).
 */
public class BLSmartHomeAPI {

    private static BLSmartHomeAPI sInstance;

    private final Gson gson = new Gson();
    private JsonObject settings;
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, JsonObject> states = new LinkedHashMap<>();

    public static synchronized BLSmartHomeAPI getInstanceBLNetwork(Context context) {
        if (sInstance == null) {
            sInstance = new BLSmartHomeAPI();
        }
        return sInstance;
    }

    public synchronized String sdkInit(String params) {
        JsonObject p = parse(params);
        if (p == null) {
            return answer(-2, "params not JSON", null).toString();
        }
        settings = p;
        JsonObject out = answer(0, "ok", null);
        out.add("settings", p.deepCopy());
        return out.toString();
    }

    public synchronized String deviceEasyConfig(String action, String params) {
        return config(action, params, "easy");
    }

    public synchronized String deviceAPConfig(String action, String params) {
        return config(action, params, "ap");
    }

    public synchronized String deviceProbe(String action, String params) {
        if (settings == null) {
            return answer(-1, "sdk not initialised", action).toString();
        }
        JsonArray list = new JsonArray();
        devices.values().forEach(d -> list.add(d.deepCopy()));
        JsonObject out = answer(0, "ok", action);
        out.add("list", list);
        return out.toString();
    }

    public synchronized String devicePair(String action, String params) {
        JsonObject out = check(action, params, true);
        if (out.get("status").getAsInt() == 0) {
            String did = out.get("did").getAsString();
            out.addProperty("id", hash("pair:" + did).hashCode() & 0x7fffffff);
            out.addProperty("key", hash("key:" + did).toString().replace("-", ""));
        }
        return out.toString();
    }

    public synchronized String deviceControl(String action, String params) {
        JsonObject out = check(action, params, true);
        if (out.get("status").getAsInt() != 0) {
            return out.toString();
        }
        JsonObject state = states.computeIfAbsent(out.get("did").getAsString(), k -> new JsonObject());
        JsonElement data = parse(params).get("data");
        if ("set".equalsIgnoreCase(action)) {
            if (data != null && data.isJsonObject()) {
                data.getAsJsonObject().entrySet().forEach(e -> state.add(e.getKey(), e.getValue().deepCopy()));
            }
        } else if (!"get".equalsIgnoreCase(action)) {
            return answer(-4, "unknown action", action).toString();
        }
        out.add("data", state.deepCopy());
        return out.toString();
    }

    private String config(String action, String params, String mode) {
        JsonObject out = check(action, params, false);
        if (out.get("status").getAsInt() != 0) {
            return out.toString();
        }
        JsonElement ssid = parse(params).get("ssid");
        if (ssid == null || !ssid.isJsonPrimitive()) {
            return answer(-3, "missing ssid", action).toString();
        }
        UUID hash = hash(ssid.getAsString());
        JsonObject device = new JsonObject();
        device.addProperty("did", hash.toString().replace("-", ""));
        device.addProperty("mac", String.format("%012x", hash.getLeastSignificantBits() & 0xffffffffffffL)
                .replaceAll("(..)(?!$)", "$1:"));
        device.addProperty("ssid", ssid.getAsString());
        device.addProperty("mode", mode);
        devices.put(device.get("did").getAsString(), device);
        device.entrySet().forEach(e -> out.add(e.getKey(), e.getValue().deepCopy()));
        return out.toString();
    }

    /** The error answer, or an ok answer (with "did" if needDevice and the did is known). */
    private JsonObject check(String action, String params, boolean needDevice) {
        if (settings == null) {
            return answer(-1, "sdk not initialised", action);
        }
        JsonObject p = parse(params);
        if (p == null) {
            return answer(-2, "params not JSON", action);
        }
        JsonObject out = answer(0, "ok", action);
        if (needDevice) {
            JsonElement did = p.get("did");
            if (did == null || !did.isJsonPrimitive() || !devices.containsKey(did.getAsString())) {
                return answer(-3, "unknown device", action);
            }
            out.addProperty("did", did.getAsString());
        }
        return out;
    }

    private JsonObject parse(String params) {
        try {
            JsonElement e = gson.fromJson(params, JsonElement.class);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject answer(int status, String msg, String action) {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        out.addProperty("msg", msg);
        if (action != null) {
            out.addProperty("action", action);
        }
        return out;
    }

    private static UUID hash(String s) {
        return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8));
    }
}
