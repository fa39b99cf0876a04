/*
 * Tracks whether a display is connected. It contributes the mode-select parser's bytes to the
 * poller's outgoing request and parses the printer's reply. After each successful parse it
 * compares the parsed connection flag with the last one and calls onConnected or onDisconnected
 * only when the flag changes.
 */
package com.starmicronics.stario10.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.commandparser.ParseState
import com.starmicronics.stario10.commandparser.ModeSelectParser
import com.starmicronics.stario10.log.Logger

internal open class DisplayMonitor(private val displayDelegate: DisplayDelegate?) : StatusMonitor {

    private val parser = ModeSelectParser()
    /**
     * Null until the first successful parse, so the first result always fires a callback.
     */
    private var connected: Boolean? = null

    /**
     * False means this monitor never makes the poller read printer status.
     */
    override val isEnabled: Boolean = false

    override val data: List<Byte>
        get() = parser.bytes

    override fun updateStatus(status: StarPrinterStatus) {}

    override fun acceptResponse(response: List<Byte>): Boolean {
        return processResponse(response)
    }

    private fun processResponse(response: List<Byte>): Boolean {
        val result = parser.parse(response, response.size)

        if (result.status == ParseState.Success) {
            notifyConnectionChanged(connected, parser.isConnected)
            connected = parser.isConnected
        }

        // True tells the poller this monitor is finished. On any other parse state, the poller
        // passes it the larger accumulated response on the next read.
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

    private fun notifyConnected() {
        if (displayDelegate != null) {
            Logger.of(this).log(ConnectedLog)
        }

        displayDelegate?.onConnected()
    }

    private object ConnectedLog : () -> String {
        override fun invoke(): String {
            return Logger.formatArguments()
        }
    }

    private fun notifyDisconnected() {
        if (displayDelegate != null) {
            Logger.of(this).log(DisconnectedLog)
        }

        displayDelegate?.onDisconnected()
    }

    private object DisconnectedLog : () -> String {
        override fun invoke(): String {
            return Logger.formatArguments()
        }
    }
}
