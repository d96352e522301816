/*
 * Holds a single token string, which stays null until assigned.
 */
package connect.gson;

public class LoginInfo {
    public String token = null;
}
