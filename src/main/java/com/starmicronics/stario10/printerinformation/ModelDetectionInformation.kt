/*
 * Mutable detection result holding a printer model and two flags defaulting to false; modelValue
 * reads model on each access, so reassigning model shows through it.
 */
package com.starmicronics.stario10.printerinformation

import com.starmicronics.stario10.StarPrinterModel

data class ModelDetectionInformation(
    var model: StarPrinterModel,
    var isEstimated: Boolean = false,
    var fallback: Boolean = false
) {
    val modelValue: StarPrinterModel get() = model
}
