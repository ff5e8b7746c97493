/*
 * Summarizes an account's device use; defaults are zero used, one allowed and empty lists.
 */
package br.com.torrevia.iptv.core.network

data class AccountDevicesDto(
    val used: Int = 0,
    val max: Int = 1,
    val items: List<LinkedDeviceDto> = emptyList(),
    val slots: List<DevicePaymentSlotDto> = emptyList(),
)
