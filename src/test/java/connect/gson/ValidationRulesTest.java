/*
 * Checks field rules of the connect.gson settings classes through AttributeValidator. check sets a
 * public field by reflection first to a good and then to a bad value, asserting that validateField
 * accepts only the first. The tests on whole objects call validateClass, which returns null when
 * every rule passes and otherwise an array of results. Named carries its own rule so that a
 * minimum length can be tested without an upper bound.
 */
package connect.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lorsara.util.connect2.gson.metadata.AFormat;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator.FailedCode;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator.ValidateResult;

import org.junit.Test;

/**
 * The field rules the settings screens rely on, each with a value that passes and one that fails,
 * checked through AttributeValidator as the screens' requests are.
 */
public class ValidationRulesTest {

    private static boolean passes(Object obj, String field) throws Exception {
        // validateField returns null for a passing field, and any other result counts as a
        // failure.
        return AttributeValidator.validateField(obj, field, true) == null;
    }

    private static void check(Object obj, String field, Object good, Object bad) throws Exception {
        // getField finds public fields only; an int value is boxed to Integer and unboxed again by
        // Field.set.
        obj.getClass().getField(field).set(obj, good);
        // The message names the field and value, so a failing case identifies itself.
        assertEquals(field + "=" + good, true, passes(obj, field));
        obj.getClass().getField(field).set(obj, bad);
        assertEquals(field + "=" + bad, false, passes(obj, field));
    }

    @Test
    public void ipv4AddressAndNetmask() throws Exception {
        EthernetInfo.IPv4Info v4 = new EthernetInfo.IPv4Info("", "", "", "", "");
        check(v4, "ip", "192.168.1.10", "192.168.1.300");
        check(v4, "mask", "255.255.255.0", "255.0.255.0");
        check(v4, "gateway", "", "10.0.0");
    }

    @Test
    public void macAddressMustBeUnicast() throws Exception {
        // The first octet 0x88 is even, which makes the address unicast; 0x89 has the low bit set,
        // which makes it multicast.
        check(new WdsLinkConfig.WdsLinkNode(), "dev_mac_addr", "88:DC:96:74:39:BD", "89:DC:96:74:39:BD");
    }

    @Test
    public void numericRanges() throws Exception {
        // The second argument passes at 64 and fails at 63, so that rule's lower bound is expected
        // to be 64.
        assertNull(AttributeValidator.validateClass(new PingConfig("127.0.0.1", 64, 200), true, false));
        assertNotNull(AttributeValidator.validateClass(new PingConfig("127.0.0.1", 63, 200), true, false));
        // 0 is the declared "off" value, outside 30..3600 otherwise
        check(new WifiSecurityConfig(), "key_interval", 0, 20);
    }

    @Test
    public void ssidLength() throws Exception {
        SsidConfig ssid = new SsidConfig();
        ssid.enable = true;
        // 32 characters pass and 33 fail.
        check(ssid, "ssid_name", "12345678901234567890123456789012", "123456789012345678901234567890123");
    }

    /** A field with only a lower length bound (the upper left at -1, no bound). */
    public static class Named {
        @AFormat(minLength = 1)
        public String name;
    }

    @Test
    public void minimumLengthAlone() throws Exception {
        // The long value passes because Named sets no maxLength; the empty string fails minLength
        // 1.
        check(new Named(), "name", "a name longer than any upper bound the other rules set", "");
    }

    @Test
    public void enumTags() throws Exception {
        EthernetInfo eth = new EthernetInfo();
        // Tag matching is case-sensitive: "Static" passes and "static" fails.
        check(eth, "mode", "Static", "static");
        check(new WdsLinkConfig(), "security", "ccmp", "tkip");
    }

    @Test
    public void staticEthernetNeedsPrimaryDnsBeforeSecondary() throws Exception {
        EthernetInfo base = new EthernetInfo();
        // A primary DNS with an empty secondary passes; a secondary without a primary must give
        // exactly one FAILED_DEPENDENCY result.
        EthernetInfo ok = new EthernetInfo(base, false, "192.168.1.2", "255.255.255.0", "192.168.1.1", "8.8.8.8", "");
        assertNull(AttributeValidator.validateClass(ok, true, false));

        EthernetInfo bad = new EthernetInfo(base, false, "192.168.1.2", "255.255.255.0", "192.168.1.1", "", "8.8.4.4");
        ValidateResult[] results = AttributeValidator.validateClass(bad, true, false);
        assertEquals(1, results.length);
        assertEquals(FailedCode.FAILED_DEPENDENCY, results[0].errorCode);
    }
}
