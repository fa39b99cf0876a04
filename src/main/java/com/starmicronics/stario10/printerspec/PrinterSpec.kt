/*
 * Describes a printer reached over a RawPort by its emulation and model-detection information,
 * together with a detect operation that takes an integer timeout.
 */
package com.starmicronics.stario10.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.rawport.RawPort

interface PrinterSpec {
    val port: RawPort
    val emulation: StarPrinterEmulation
    val printerInfo: ModelDetectionInformation

    fun detect(timeout: Int)
}
