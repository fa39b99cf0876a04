/*
 * Pairs each service kind with its fixed integer code, 0x01 or 0x02.
 */
package com.starmicronics.stario10.internal.bleservicestatus

internal enum class ServiceKind(val code: Int) {
    PrintService(0x01),
    WLanSettingService(0x02),
}
