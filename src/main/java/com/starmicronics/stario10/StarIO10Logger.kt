/*
 * Sets up a single process-wide logger. The first getInstance call points StarLogger at a logs
 * folder under the app directory and records OS, device and app details. Module code may append
 * extra header text. The instance's first start writes the combined header before turning logging
 * on, and stop only turns the shared flag off.
 */
package com.starmicronics.stario10

import android.content.Context
import android.os.Build
import androidx.annotation.Keep
import com.starmicronics.stario10.util.AppDirectories
import com.starmicronics.starlogger.StarLogger
import java.io.File

@Suppress("unused")
class StarIO10Logger private constructor(context: Context){
    @Keep
    companion object {
        @Volatile private var instance: StarIO10Logger? = null
        private var logging = false
        private var environmentInformation: String? = null
        private var headerExtra: String? = null

        private fun initialize(context: Context) {
            StarLogger.initialize(File(AppDirectories.getAppDirectory(context) ,"logs").path)
            environmentInformation = getEnvironmentInformationString(context)
        }

        private fun getEnvironmentInformationString(context: Context): String {
            return """
                    - OS: ${Build.VERSION.SDK_INT}
                    - Device: ${Build.MODEL}
                    - App: ${context.packageName}
                    - StarIO10 Version: 1.5.0

                    """.trimIndent()
        }

        fun getInstance(context: Context): StarIO10Logger {
            return instance ?: synchronized(this) {
                instance ?: StarIO10Logger(context).also {
                    // Published only once initialized, so the unlocked check never returns it early.
                    initialize(context)
                    instance = it
                }
            }
        }


        internal fun addStringToHeader(string: String){
            // Appends rather than replaces; text added after the instance's first start is never
            // written to the header by that instance.
            headerExtra = (headerExtra ?: "") + string
        }

        internal var isLogging: Boolean
            get() = logging
            set(value) {
                logging = value
            }
    }

    private var started = false
    public fun start(){
        if (!started) {
            // The header is set only on the first start; a later start after stop just turns
            // logging back on.
            if ((environmentInformation != null) or (headerExtra != null)) {
                StarLogger.setHeader(
                    (environmentInformation ?: "") +
                            (headerExtra ?: "")
                )
            }
        }
        started = true
        isLogging = true
    }

    public fun stop() {
        isLogging = false
    }
}
