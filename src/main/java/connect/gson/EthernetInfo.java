/*
 * Request body for Ethernet settings: LACP and management VLAN flags, a DHCP mode, and nested
 * static IPv4 and IPv6 settings. The constructors either copy an existing EthernetInfo in depth or
 * combine one with new IPv4 values. checkDependency adds a cross-field rule that the per-field
 * annotations cannot express: a secondary DNS may not be set while the primary is empty.
 */
package connect.gson;

import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AClaim;
import com.lorsara.util.connect2.gson.metadata.AEnum;
import com.lorsara.util.connect2.gson.metadata.AFormat;
import com.lorsara.util.connect2.gson.metadata.ARange;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.metadata.GsonRules;

import java.io.Serializable;
import java.util.ArrayList;

public class EthernetInfo extends ApiRequest implements Serializable {
    public static class IPv4Info implements Serializable {
        @AFormat(pattern = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$")
        public String ip = null;

        @AFormat(validator = GsonRules.NetmaskValidator.class)
        public String mask = null;

        @AFormat(validator = GsonRules.IPv4LessValidator.class)
        public String gateway = null;

        @AFormat(validator = GsonRules.IPv4LessValidator.class)
        public String primary_dns = null;

        @AFormat(validator = GsonRules.IPv4LessValidator.class)
        public String secondary_dns = null;

        public IPv4Info(String ip, String mask, String gateway, String primary_dns, String secondary_dns) {
            this.ip = ip.isEmpty() ? "192.168.1.1" : ip;
            this.mask = mask.isEmpty() ? "255.255.255.0" : mask;
            this.gateway = gateway.isEmpty() ? "0.0.0.0" : gateway;
            this.primary_dns = primary_dns.isEmpty() ? "0.0.0.0" : primary_dns;
            this.secondary_dns = secondary_dns.isEmpty() ? "0.0.0.0" : secondary_dns;
        }

        public IPv4Info(IPv4Info info) {
            this.ip = info.ip;
            this.mask = info.mask;
            this.gateway = info.gateway;
            this.primary_dns = info.primary_dns;
            this.secondary_dns = info.secondary_dns;
        }
    }

    public static class IPv6Info implements Serializable {
        public Boolean linklocal = null;

        @AFormat(validator = GsonRules.IPv6LessValidator.class)
        public String ip = null;

        @ARange(min = 2.0, max = 128.0, off = 0.0)
        public Integer prefix = null;

        @AFormat(validator = GsonRules.IPv6LessValidator.class)
        public String gateway = null;

        @AFormat(validator = GsonRules.IPv6LessValidator.class)
        public String primary_dns = null;

        @AFormat(validator = GsonRules.IPv6LessValidator.class)
        public String secondary_dns = null;

        public IPv6Info() {
        }

        public IPv6Info(IPv6Info info) {
            this.ip = info.ip;
            this.linklocal = info.linklocal;
            this.prefix = info.prefix;
            this.gateway = info.gateway;
            this.primary_dns = info.primary_dns;
            this.secondary_dns = info.secondary_dns;
        }
    }

    public Boolean lacp_mode = null;
    public Boolean mgm_vlan_enable = null;

    /**
     * Range 1 to 4094, annotated with AClaim listening to mgm_vlan_enable with "true".
     */
    @AClaim(listensTo = "mgm_vlan_enable", matches = "true")
    @ARange(min = 1, max = 4094)
    public Integer mgm_vlan_id = null;

    @AEnum(enumSet = GsonRules.DhcpMode.class)
    public String mode = null;

    /**
     * Both nested settings are annotated with AClaim listening to mode with "Static".
     */
    @AClaim(listensTo = "mode", matches = "Static")
    public IPv4Info ipv4 = null;

    @AClaim(listensTo = "mode", matches = "Static")
    public IPv6Info ipv6 = null;

    public EthernetInfo() {
    }

    /**
     * The nested IPv4 and IPv6 objects are copied through their own copy constructors, so editing
     * the copy's nested fields leaves the source unchanged.
     */
    public EthernetInfo(EthernetInfo info) {
        this.lacp_mode = info.lacp_mode;
        this.mgm_vlan_enable = info.mgm_vlan_enable;
        this.mgm_vlan_id = info.mgm_vlan_id;
        this.mode = info.mode;
        if (info.ipv4 != null) this.ipv4 = new IPv4Info(info.ipv4);
        if (info.ipv6 != null) this.ipv6 = new IPv6Info(info.ipv6);
    }

    /**
     * Keeps the VLAN, LACP and IPv6 settings of info. mode comes from dhcpEnable, and a new
     * IPv4Info is always built from the given strings, even in DHCP mode.
     */
    public EthernetInfo(EthernetInfo info, boolean dhcpEnable, String ipaddr, String mask, String gateway, String pridns, String secdns) {
        this.lacp_mode = info.lacp_mode;
        this.mgm_vlan_enable = info.mgm_vlan_enable;
        this.mgm_vlan_id = info.mgm_vlan_id;
        this.mode = (dhcpEnable ? GsonRules.DhcpMode.DHCP : GsonRules.DhcpMode.Static).getTag();
        this.ipv4 = new IPv4Info(ipaddr, mask, gateway, pridns, secdns);
        if (info.ipv6 != null) this.ipv6 = new IPv6Info(info.ipv6);
    }

    /**
     * Example: an IPv4 primary DNS that NVMUtils counts as empty with a non-empty secondary adds
     * one FAILED_DEPENDENCY result. IPv6 is checked the same way.
     */
    @Override
    public AttributeValidator.ValidateResult[] checkDependency(boolean total) {
        ArrayList<AttributeValidator.ValidateResult> errorList = new ArrayList<>();

        if (ipv4 != null) {
            if (NVMUtils.isEmptyIpAddress(ipv4.primary_dns) && !NVMUtils.isEmptyIpAddress(ipv4.secondary_dns)) {
                errorList.add(new AttributeValidator.ValidateResult("DNS primary should set first!", AttributeValidator.FailedCode.FAILED_DEPENDENCY));
            }
        }

        if (ipv6 != null) {
            if (NVMUtils.isEmptyIpAddressV6(ipv6.primary_dns) && !NVMUtils.isEmptyIpAddressV6(ipv6.secondary_dns)) {
                errorList.add(new AttributeValidator.ValidateResult("DNS primary V6 should set first!", AttributeValidator.FailedCode.FAILED_DEPENDENCY));
            }
        }

        // Returns null rather than an empty array when nothing failed, so callers test for null.
        return (errorList.size() > 0) ? errorList.toArray(new AttributeValidator.ValidateResult[0]) : null;
    }
}
