/*
 * Builds the PrinterPort implementation that matches a raw port's interface type and the requested
 * emulation, then records that emulation on the new port. Only LAN, Bluetooth and USB are handled.
 * Any other interface type, or any emulation an interface has no branch for, ends in
 * IllegalStateException. Each branch casts the raw port to the class it expects, so a port whose
 * interfaceType disagrees with its class fails with ClassCastException.
 */
package com.starmicronics.stario10.printerport

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerspec.EmulationResolver
import com.starmicronics.stario10.rawport.BluetoothPort
import com.starmicronics.stario10.rawport.LanRawPort
import com.starmicronics.stario10.rawport.RawPort
import com.starmicronics.stario10.rawport.UsbAccessoryPort
import com.starmicronics.stario10.rawport.UsbRawPort

/**
 * The private constructor leaves createPort in the companion object as the only entry point.
 */
class PrinterPortFactory private constructor() {
    companion object {
        fun createPort(
            rawPort: RawPort,
            emulation: StarPrinterEmulation,
            model: StarPrinterModel,
        ): PrinterPort {
            val printerPort = when (rawPort.interfaceType) {
                InterfaceType.Lan -> {
                    when (emulation) {
                        // The four Star emulations share one port class per interface. On LAN that
                        // class is BufferedStatusPort, whose isGetStatusViaTcp9100 flag is decided
                        // from the model.
                        StarPrinterEmulation.StarLine,
                        StarPrinterEmulation.StarDot,
                        StarPrinterEmulation.StarGraphic,
                        StarPrinterEmulation.StarPRNT -> {
                            BufferedStatusPort(
                                rawPort as LanRawPort,
                                isGetStatusViaTcp9100 = EmulationResolver.isGetStatusViaTcp9100(model),
                            )
                        }
                        StarPrinterEmulation.EscPos -> {
                            LanEscPosPort(rawPort as LanRawPort)
                        }
                        else -> {
                            throw IllegalStateException("Not supported emulation.")
                        }
                    }
                }

                InterfaceType.Bluetooth -> {
                    when (emulation) {
                        StarPrinterEmulation.StarLine,
                        StarPrinterEmulation.StarDot,
                        StarPrinterEmulation.StarGraphic,
                        StarPrinterEmulation.StarPRNT -> {
                            BluetoothStarPrntPort(rawPort as BluetoothPort)
                        }
                        StarPrinterEmulation.EscPos -> {
                            BluetoothEscPosPort(rawPort as BluetoothPort)
                        }
                        // EscPosMobile is accepted only here; the LAN and USB branches reject it.
                        StarPrinterEmulation.EscPosMobile -> {
                            BluetoothEscPosMobilePort(rawPort as BluetoothPort)
                        }
                        else -> {
                            throw IllegalStateException("Not supported emulation.")
                        }
                    }
                }

                InterfaceType.Usb -> {
                    when (rawPort) {
                        is UsbAccessoryPort -> {
                            SimpleStatusPort(rawPort)
                        }
                        else -> {
                            when (emulation) {
                                StarPrinterEmulation.StarLine,
                                StarPrinterEmulation.StarDot,
                                StarPrinterEmulation.StarGraphic,
                                StarPrinterEmulation.StarPRNT -> {
                                    // Star emulations over plain USB are chosen by model. Polling
                                    // models get UsbStarPrntPort, which reads status without
                                    // sending a request, and every other model gets
                                    // DirectStatusPort.
                                    if (EmulationResolver.isPollingModel(model)) {
                                        UsbStarPrntPort(rawPort as UsbRawPort)
                                    } else {
                                        DirectStatusPort(rawPort as UsbRawPort)
                                    }
                                }
                                StarPrinterEmulation.EscPos -> {
                                    UsbEscPosPort(rawPort as UsbRawPort)
                                }
                                else -> {
                                    throw IllegalStateException("Not supported emulation.")
                                }
                            }
                        }
                    }
                }

                else -> {
                    throw IllegalStateException("Undefined InterfaceType.")
                }
            }

            // Overwrites the port's default emulation, so callers can read the chosen emulation
            // from the port itself.
            printerPort.emulation = emulation

            return printerPort
        }
    }
}
