package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AEnum;

import connect.gson.metadata.GsonRules;

/**
 * Request body choosing a firmware upgrade mode from GsonRules.FirmwareUpgradeOption tags. An
 * optional nested object carries the server URL.
 */
public class FwUpgradeConfig extends ApiRequest {
    public static class UpgradeServerConfig {
        public String upgrade_url;
    }

    public UpgradeServerConfig upgrade_from_server;

    @AEnum(enumSet = GsonRules.FirmwareUpgradeOption.class)
    public String mode;

    public FwUpgradeConfig(String upgrade_url, boolean upgrade_locally) {
        // true selects the Upgrade_locally tag and false selects Upgrade_from_server.
        this.mode = upgrade_locally ? GsonRules.FirmwareUpgradeOption.Upgrade_locally.getTag()
                : GsonRules.FirmwareUpgradeOption.Upgrade_from_server.getTag();

        // A null URL leaves upgrade_from_server null whatever the mode. Otherwise the URL is
        // wrapped in a new UpgradeServerConfig, even when upgrading locally.
        if (upgrade_url == null) this.upgrade_from_server = null;
        else {
            this.upgrade_from_server = new UpgradeServerConfig();
            this.upgrade_from_server.upgrade_url = upgrade_url;
        }
    }
}
