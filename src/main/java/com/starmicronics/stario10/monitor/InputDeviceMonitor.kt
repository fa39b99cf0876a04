/*
 * Watches an input device attached to the printer. Its request is the connection parser's bytes
 * followed by the data parser's bytes. Every reply passed to acceptResponse goes through both
 * parsers. A successful connection parse reports connect or disconnect only when the flag changes.
 * A successful data parse forwards a non-empty payload to the delegate. The poller keeps feeding
 * this monitor until both parsers succeed on the same reply.
 */
package com.starmicronics.stario10.monitor

import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.commandparser.BinaryBlockParser
import com.starmicronics.stario10.commandparser.FlagParser
import com.starmicronics.stario10.commandparser.ParseState
import com.starmicronics.stario10.log.Logger

internal open class InputDeviceMonitor(private val inputDelegate: InputDeviceDelegate?) : StatusMonitor {

    /**
     * Open so subclasses can swap in other parsers. The request bytes and both processing steps
     * read through these properties.
     */
    protected open val connectionParser = FlagParser()
    protected open val dataParser = BinaryBlockParser()
    /**
     * Null until the first successful connection parse, so that first result always notifies.
     */
    private var connected: Boolean? = null

    override val isEnabled: Boolean = false

    override val data: List<Byte>
        get() {
            val data = mutableListOf<Byte>()

            data.addAll(connectionParser.bytes)
            data.addAll(dataParser.bytes)

            return data
        }

    override fun updateStatus(status: StarPrinterStatus) {}

    override fun acceptResponse(response: List<Byte>): Boolean {
        // Both steps run on every call. A payload can therefore be dispatched while the connection
        // parse is still incomplete, and the reverse is also true.
        val connectionResult = processConnection(response)
        val dataResult = processData(response)

        return (connectionResult && dataResult)
    }

    private fun processConnection(response: List<Byte>): Boolean {
        val result = connectionParser.parse(response, response.size)

        if (result.status == ParseState.Success) {
            // flag2 is taken as the connected state and stored for the next comparison.
            notifyConnectionChanged(connected, connectionParser.flag2)
            connected = connectionParser.flag2
        }

        return (result.status == ParseState.Success)
    }

    private fun processData(response: List<Byte>): Boolean {
        val result = dataParser.parse(response, response.size)

        if (result.status == ParseState.Success) {
            dispatchData(dataParser.payload)
        }

        return (result.status == ParseState.Success)
    }

    private fun notifyConnectionChanged(prevConnectionState: Boolean?, nextConnectionState: Boolean) {
        if (prevConnectionState != nextConnectionState) {
            if (nextConnectionState) {
                notifyConnected()
            } else {
                notifyDisconnected()
            }
        }
    }

    private fun dispatchData(data: List<Byte>) {
        // A payload that parses successfully but is empty fires no callback.
        if (data.isNotEmpty()) {
            notifyDataReceived(data)
        }
    }

    private fun notifyConnected() {
        if (inputDelegate != null) {
            Logger.of(this).log(ConnectedLog)
        }

        inputDelegate?.onConnected()
    }

    private object ConnectedLog : () -> String {
        override fun invoke(): String {
            return Logger.formatArguments()
        }
    }

    private fun notifyDisconnected() {
        if (inputDelegate != null) {
            Logger.of(this).log(DisconnectedLog)
        }

        inputDelegate?.onDisconnected()
    }

    private object DisconnectedLog : () -> String {
        override fun invoke(): String {
            return Logger.formatArguments()
        }
    }

    private fun notifyDataReceived(data: List<Byte>) {
        // Logging happens only when a delegate exists to receive the data.
        if (inputDelegate != null) {
            Logger.of(this).log {
                Logger.formatArguments(data)
            }
        }

        inputDelegate?.onDataReceived(data)
    }
}
