/*
 * Read-only tree of results, then address_components, then short_name. Gson builds each nested
 * list, and a missing key leaves that list null, so callers must check for null before walking
 * down.
 */
package com.brivanix.shadowsocks.entity;

import java.util.List;

/**
 * The geocoding JSON; fields are named as its keys so Gson fills them.
 */
public class CityNameBean {
    private List<ResultsBean> results;

    public List<ResultsBean> getResults() {
        return results;
    }

    public static class ResultsBean {
        private List<AddressComponentsBean> address_components;

        public List<AddressComponentsBean> getAddress_components() {
            return address_components;
        }

        public static class AddressComponentsBean {
            private String short_name;

            public String getShort_name() {
                return short_name;
            }
        }
    }
}
