/*
 * Holds an on/off flag and a policy string from the GsonRules L2AclPolicy set. Its claim
 * annotation ties policy to enable being "true".
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AClaim;
import com.lorsara.util.connect2.gson.metadata.AEnum;

import connect.gson.metadata.GsonRules;

public class L2AclConfig extends ApiRequest {
    public L2AclConfig() {}

    /**
     * Shallow copy of both fields, which are immutable.
     */
    public L2AclConfig(L2AclConfig rhs) {
        this.enable = rhs.enable;
        this.policy = rhs.policy;
    }

    public Boolean enable = null;
    @AClaim(listensTo = "enable", matches = "true")
    @AEnum(enumSet = GsonRules.L2AclPolicy.class)
    public String policy = null;
}
