/*
 * ApiRequest subclass with a profile name, limited to the GsonRules IptableProfile set, and an
 * unconstrained excluded-subnet string.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AEnum;

import connect.gson.metadata.GsonRules;

public class IptableRule extends ApiRequest {
    @AEnum(enumSet = GsonRules.IptableProfile.class)
    public String use_profile = null;
    public String exclude_subnet = null;
}
