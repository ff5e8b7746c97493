/*
 * Login rejection carrying the linked devices, the limit and the challenge needed to replace one
 * device.
 */
package br.com.torrevia.iptv.core.provisioning

import br.com.torrevia.iptv.core.network.LinkedDeviceDto

class DeviceLimitException(
    val challenge: String,
    val devices: List<LinkedDeviceDto>,
    val maxDevices: Int,
    val incomingDeviceLabel: String,
    message: String
) : IllegalStateException(message)
