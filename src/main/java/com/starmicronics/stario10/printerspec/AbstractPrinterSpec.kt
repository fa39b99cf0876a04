/*
 * Base for printer spec detection. detect runs the subclass's performDetection only while the port
 * is connected and throws IllegalStateException otherwise. emulation and printerInfo stay Unknown
 * until a detection assigns them.
 */
package com.starmicronics.stario10.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.rawport.RawPort

abstract class AbstractPrinterSpec(override val port: RawPort) : PrinterSpec {
    override var emulation = StarPrinterEmulation.Unknown

    override var printerInfo = ModelDetectionInformation(StarPrinterModel.Unknown)

    abstract fun performDetection(timeout: Int)

    override fun detect(timeout: Int) {
        if (port.isConnected) {
            performDetection(timeout)
        }
        else {
            throw IllegalStateException("Port is not opened.")
        }
    }
}
