package com.dradedor.dinoappsdk.domains;

/**
 * One row of the SETTING table: a value stored under a key, e.g. "postsVersion".
 */
public class MySetting {
    private long id;
    private String key;
    private String value;

    /**
     * Key and value are set afterwards, as when a row is read.
     */
    public MySetting() {
        this(null, null);
    }

    public MySetting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
