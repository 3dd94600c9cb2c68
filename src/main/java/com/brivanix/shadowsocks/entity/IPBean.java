/*
 * Holds the public address as query, plus its coordinates and its city; a missing key leaves the
 * strings null and the coordinates 0.
 */
package com.brivanix.shadowsocks.entity;

/**
 * The IP lookup's JSON; fields are named as its keys so Gson fills them.
 */
public class IPBean {
    private String query;
    private double lat;
    private double lon;
    private String city;

    public String getQuery() {
        return query;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getCity() {
        return city;
    }
}
