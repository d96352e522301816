/*
 * Immutable record of one traceroute hop: the responding address and its time, with a unit that
 * can be UNKNOWN.
 */
package com.Melberel.EnJet.storage;

public class TracerouteResult {

  public enum TimeUnit {
    SEC, MSEC, UNKNOWN
  }

  public final String ip;
  public final float time;
  public final TimeUnit timeUnit;

  public TracerouteResult(String ip, float time, TimeUnit timeUnit) {
    this.ip = ip;
    this.time = time;
    this.timeUnit = timeUnit;
  }

}
