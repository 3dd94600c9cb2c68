/*
 * Read-only holder of a name and an integer id; with no setters it is filled only by Gson, and a
 * missing key leaves null or 0.
 */
package com.brivanix.shadowsocks.entity;

/**
 * The reverse lookup's JSON; fields are named as its keys so Gson fills them.
 */
public class CityANDIdBean {
    private String name;
    private int id;

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
