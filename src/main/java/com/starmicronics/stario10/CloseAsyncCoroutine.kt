package com.starmicronics.stario10

internal class CloseAsyncCoroutine(private val printer: StarPrinter) {
    suspend fun runSuspend() {
        try {
            // Any Exception from closing is swallowed, so this call never throws one.
            printer.closeAsync().await()
        } catch (e: Exception) {
            // Failures while closing are deliberately ignored.
        }
    }
}
