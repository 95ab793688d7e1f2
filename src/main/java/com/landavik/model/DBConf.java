/*
 * A keyed setting row: dkey names it and dvalue holds its text. HeartbeatAction finds its row by
 * setting only dkey on a probe.
 */
package com.landavik.model;

/**
 * A row of table dbconf: a setting, such as the database version.
 */
public class DBConf implements Identifiable {
    /**
     * Null on a probe and on a row not yet stored.
     */
    private Long id;
    private String dkey;
    private String dvalue;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDkey() {
        return dkey;
    }

    public void setDkey(String dkey) {
        this.dkey = dkey;
    }

    public String getDvalue() {
        return dvalue;
    }

    public void setDvalue(String dvalue) {
        this.dvalue = dvalue;
    }
}
