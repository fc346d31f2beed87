/*
 * Holds one key/value pair, set directly or parsed from a string of the form "key;-;value".
 */
package com.dradedor.dinoappsdk.domains;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ACF implements Serializable {
    public String key;
    public String value;

    public ACF() {
    }
    // Serialized form is "key;-;value"
    public ACF(String acfSerialized) {
        try {
            // With no separator, key is set but list.get(1) throws; the trace is printed and value
            // stays null. Null input leaves both null.
            ArrayList<String> list = new ArrayList<>(Arrays.asList(acfSerialized.split(";-;")));
            this.key = list.get(0);
            this.value = list.get(1);
        } catch (Exception e)  {
            e.printStackTrace();
        }
    }
}
