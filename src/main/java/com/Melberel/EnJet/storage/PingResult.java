/*
 * Immutable record of one ping reply: sequence number, replying address, time-to-live, packet size
 * and the reply time as a float.
 */
package com.Melberel.EnJet.storage;

public class PingResult {

  public final int seq;
  public final int ttl; //< Time-to-live
  public final int packetSize;
  public final float timeSec;
  public final String ip;

  public PingResult(int seq, String ip, int ttl, int pktsz, float time) {
    this.seq = seq;
    this.ip = ip;
    this.ttl = ttl;
    this.packetSize = pktsz;
    this.timeSec = time;
  }

}
