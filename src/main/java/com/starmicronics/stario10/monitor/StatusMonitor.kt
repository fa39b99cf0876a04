/*
 * Contract for monitors that receive printer status snapshots and response bytes.
 */
package com.starmicronics.stario10.monitor

import com.starmicronics.stario10.StarPrinterStatus

interface StatusMonitor {
    val isEnabled: Boolean
    val data: List<Byte>

    fun updateStatus(status: StarPrinterStatus)
    fun acceptResponse(response: List<Byte>): Boolean
}
