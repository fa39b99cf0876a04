package com.starmicronics.stario10.printercontrol

import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.log.Logger
import kotlin.jvm.internal.Ref

// Reads the exception only when invoked, so later updates of the reference are seen.
internal class ExceptionRefMessageSupplier(private val exceptionRef: Ref.ObjectRef<StarIO10Exception>) : () -> String {

    /**
     * The element is read at call time, not at construction, so it reflects the latest assignment.
     */
    override fun invoke(): String {
        return Logger.exceptionToString(exceptionRef.element)
    }
}
