/*
 * Receives communication failures reported while polling; the default implementation ignores them.
 */
package com.starmicronics.stario10.monitor

import com.starmicronics.stario10.StarIO10Exception

abstract class CommunicationErrorHandler {
    open fun onCommunicationError(e: StarIO10Exception) {}
}
