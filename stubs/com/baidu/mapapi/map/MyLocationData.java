/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

public class MyLocationData {
    public double latitude, longitude;
    public float accuracy;

    public static class Builder {
        final MyLocationData data = new MyLocationData();

        public Builder latitude(double value) { data.latitude = value; return this; }
        public Builder longitude(double value) { data.longitude = value; return this; }
        public Builder accuracy(float value) { data.accuracy = value; return this; }
        public MyLocationData build() { return data; }
    }
}
