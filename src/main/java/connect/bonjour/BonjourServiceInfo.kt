/*
 * Describes one service as mutable fields: address, names, type, domain, port, mac and TXT
 * key-value pairs, defaulting to zero, null or an empty map.
 */
package connect.bonjour

import java.net.InetAddress
import java.util.HashMap

/**
 * All properties are vars, so the data-class equals and hashCode change whenever a field is
 * reassigned.
 */
data class BonjourServiceInfo(
    var flags: Int = 0,
    var ifIndex: Int = 0,
    var inetAddress: InetAddress? = null,
    var serviceName: String? = null,
    var regType: String? = null,
    var domain: String? = null,
    var hostName: String? = null,
    var port: Int = 0,
    var mac: String? = null,
    var txtRecord: Map<String, String> = HashMap()
)
