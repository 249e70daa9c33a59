/*
 * Stand-in for the ad SDK's request parameters: no ad service is rebuilt here.
 */
package com.adeco.adsdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdParameters {

    public enum AdSize {
        BANNER_320x50(50);

        private final int height;

        AdSize(int height) {
            this.height = height;
        }

        /** The height in dp. */
        public int getHeight() {
            return height;
        }
    }

    private final Map<String, String> values;
    private final AdSize size;

    private AdParameters(Builder builder) {
        values = builder.values;
        size = builder.size;
    }

    public AdSize getSize() {
        return size;
    }

    @Override
    public String toString() {
        return values + (size == null ? "" : " " + size);
    }

    public static class Builder {
        private final Map<String, String> values = new LinkedHashMap<>();
        private AdSize size;

        public Builder setAppKey(String value) { values.put("appKey", value); return this; }
        public Builder setPlacementKey(String value) { values.put("placementKey", value); return this; }
        public Builder setPublisherId(String value) { values.put("publisherId", value); return this; }
        public Builder setAffId(String value) { values.put("affId", value); return this; }
        public Builder setMarket(String value) { values.put("market", value); return this; }
        public Builder setCreatedDate(String value) { values.put("createdDate", value); return this; }

        public Builder setSize(AdSize size) {
            this.size = size;
            return this;
        }

        public AdParameters build() {
            return new AdParameters(this);
        }
    }
}
