/*
 * Mesh settings where every field starts null. The annotations bound the radio choice, the id and
 * password formats, and the signal threshold.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AEnum;
import com.lorsara.util.connect2.gson.metadata.AFormat;
import com.lorsara.util.connect2.gson.metadata.ARange;

import connect.gson.metadata.GsonRules;

public class MeshConfig extends ApiRequest {
    public Boolean enable = null;
    @AEnum(enumSet = GsonRules.WifiRadioType.class)
    public String wifi_radio = null;
    /**
     * Exactly eight digits, such as 12345678.
     */
    @AFormat(pattern = "^[0-9]{8}$")
    public String mesh_id = null;
    @AFormat(minLength = 8, maxLength = 64, pattern = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$")
    public String mesh_pw = null;
    /**
     * The bounds are negative: -80 passes, while -70 is above the maximum.
     */
    @ARange(min = -95, max = -75)
    public Integer mesh_rssi = null;
}
