/*
 * Plain holder for one radio's settings, with a copy constructor that copies each field; since
 * String and Integer are immutable, the copy shares no mutable state with its source. The Integer
 * fields can be null, unlike enjet_enable.
 */
package com.Melberel.EnJet.storage;

public class CloneRadioInfo {

    public String country;
    public Integer tx_power;
    public Integer channel;
    public String ht_mode;
    public boolean enjet_enable;

    public CloneRadioInfo() {
    }

    public CloneRadioInfo(String country, Integer tx_power, Integer channel, String ht_mode, boolean enjet_enable) {
        this.country = country;
        this.tx_power = tx_power;
        this.channel = channel;
        this.ht_mode = ht_mode;
        this.enjet_enable = enjet_enable;
    }

    public CloneRadioInfo(CloneRadioInfo src) {
        this.country = src.country;
        this.tx_power = src.tx_power;
        this.channel = src.channel;
        this.ht_mode = src.ht_mode;
        this.enjet_enable = src.enjet_enable;
    }
}
