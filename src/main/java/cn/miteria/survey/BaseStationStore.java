/*
 * Keeps the base-station list as a JSON array string under "baseStations" in the private "config"
 * SharedPreferences, and checks coordinates. loadBaseStations reads zone and channel separately,
 * but saveBaseStations writes them only as a pair, so a station with just one of them loses it on
 * a save and reload.
 */
package cn.miteria.survey;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 基站表的本地持久化与坐标校验。 */
public abstract class BaseStationStore {

    /** 基站坐标（经纬度）+ 信道（区域 n / 信道 k）。 */
    public static final class BaseStation {
        public final String name;
        public final double lat, lon;
        public final Integer zone, channel; // 区域 n、信道 k，可空

        public BaseStation(String name, double lat, double lon, Integer zone, Integer channel) {
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.zone = zone;
            this.channel = channel;
        }

        /**
         * Both values must be present, and only then are they stored or given a key.
         */
        public boolean hasZoneAndChannel() {
            return zone != null && channel != null;
        }

        public String zoneChannelKey() {
            return hasZoneAndChannel() ? "" + zone + "" + channel : "";
        }
    }

    /**
     * An error in any entry, such as a missing or non-numeric lat, ends the loop and returns the
     * stations parsed before it; if the third entry lacks lat, only two come back.
     */
    public static List<BaseStation> loadBaseStations(Context c) {
        List<BaseStation> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(c.getSharedPreferences("config", Context.MODE_PRIVATE)
                    .getString("baseStations", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                list.add(new BaseStation(o.optString("name", ""), o.getDouble("lat"), o.getDouble("lon"),
                        o.has("zone") ? o.getInt("zone") : null,
                        o.has("channel") ? o.getInt("channel") : null));
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    public static void saveBaseStations(Context c, List<BaseStation> list) {
        JSONArray arr = new JSONArray();
        try {
            // If put throws, for example on a non-finite coordinate, the loop stops and only the
            // stations before it are stored, replacing the whole saved list.
            for (BaseStation b : list) {
                JSONObject o = new JSONObject().put("name", b.name).put("lat", b.lat).put("lon", b.lon);
                if (b.hasZoneAndChannel()) o.put("zone", b.zone.intValue()).put("channel", b.channel.intValue());
                arr.put(o);
            }
        } catch (JSONException ignored) {
        }
        // apply commits the write asynchronously.
        c.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("baseStations", arr.toString()).apply();
    }

    /**
     * Rejects NaN, infinities and out-of-range values, and the exact point (0, 0); (0, 0.0001)
     * still passes.
     */
    public static boolean isValidCoordinate(double la, double lo) {
        return Double.isFinite(la) && Double.isFinite(lo) && Math.abs(la) <= 90 && Math.abs(lo) <= 180
                && !(la == 0 && lo == 0);
    }
}
