/*
 * Request body carrying a username and a password, each limited by its annotation to 1 to 12
 * characters from a fixed set of letters, digits and symbols.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AFormat;

public class Account extends ApiRequest {
    @AFormat(maxLength = 12, minLength = 1, pattern = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*")
    public String username = null;

    @AFormat(maxLength = 12, minLength = 1, pattern = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*")
    public String password = null;

    public Account() {
    }

    public Account(Account account) {
        this.username = account.username;
        this.password = account.password;
    }

    public Account(String username, String password) {
        // Null arguments become empty strings, while the copy constructor copies nulls as they
        // are.
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
    }
}
