package connect.gson;

/**
 * Report of /api/mgm/tools/ping. No field of it is read in the code (the ping screen reads its
 * replies from the WebSocket).
 */
public class PingInfo {
}
