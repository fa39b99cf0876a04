package com.starmicronics.stario10.internal.printerinformation

import com.starmicronics.stario10.StarPrinterModel

/**
 * Holds a detected printer model and whether it was estimated or a fallback.
 */
internal data class ModelDetectionInformation(
    var model: StarPrinterModel,
    var isEstimated: Boolean = false,
    var isFallback: Boolean = false,
)
