/*
 * Picks the printer control implementation for a port from the emulation the port reports, and
 * gives every choice the model's spool-print and StarConfig support flags from EmulationResolver.
 * The four Star emulations share SpoolPrinterControl, EscPos gets the ETB-counter handshake and
 * EscPosMobile gets the one-byte flag-reply handshake. Any other emulation raises
 * IllegalStateException, so a control is never built for an unlisted emulation.
 */
package com.starmicronics.stario10.printercontrol

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.printerspec.EmulationResolver

/**
 * The private constructor leaves the companion's create as the only way to obtain a control.
 */
internal class PrinterControlFactory private constructor() {

    companion object {
        /**
         * Create a new printer control
         *
         * @param port a instance of class which implements port interface
         * @return created printer control
         */

        fun create(port: PrinterPort, model: StarPrinterModel): PrinterControl {
            // Only the port's emulation selects the class, and the model only decides the two
            // support flags passed to it.
            val emulation = port.emulation

            return when (emulation) {
                StarPrinterEmulation.StarLine,
                StarPrinterEmulation.StarGraphic,
                StarPrinterEmulation.StarPRNT,
                StarPrinterEmulation.StarDot -> {
                    SpoolPrinterControl(
                        port,
                        EmulationResolver.isSpoolPrintSupported(model),
                        EmulationResolver.isStarConfigSupported(model)
                    )
                }
                StarPrinterEmulation.EscPos -> {
                    EtbPrinterControl(
                        port,
                        EmulationResolver.isSpoolPrintSupported(model),
                        EmulationResolver.isStarConfigSupported(model)
                    )
                }
                StarPrinterEmulation.EscPosMobile -> {
                    AckPrinterControl(
                        port,
                        EmulationResolver.isSpoolPrintSupported(model),
                        EmulationResolver.isStarConfigSupported(model)
                    )
                }
                else -> throw IllegalStateException("Undefined emulation.")
            }
        }
    }
}
