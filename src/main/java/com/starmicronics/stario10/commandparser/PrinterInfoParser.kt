/*
 * Holds the model information and version that subclasses such as ModelParser store after a
 * successful parse. The public getters throw IllegalStateException until the matching setter has
 * been called.
 */
package com.starmicronics.stario10.commandparser

import com.starmicronics.stario10.printerinformation.ModelDetectionInformation

abstract class PrinterInfoParser : Parser {
    private var _printerInfo: ModelDetectionInformation? = null

    val printerInfo: ModelDetectionInformation
        get() = _printerInfo ?: throw IllegalStateException("Parse is not succeeded.")

    protected fun setPrinterInfo(value: ModelDetectionInformation) = run { _printerInfo = value }

    private var _version: String? = null

    val version: String
        get() = _version ?: throw IllegalStateException("Parse is not succeeded.")

    protected fun setVersion(value: String) = run { _version = value }
}
