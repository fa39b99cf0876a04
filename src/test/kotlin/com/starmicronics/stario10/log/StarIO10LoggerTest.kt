/*
 * Checks that lines logged through Logger.of(...).log while the StarIO10Logger from the
 * application context is started are written to files in the app's files folder, with a version
 * header, and that lines logged after stop are not.
 */
package com.starmicronics.stario10.log

import com.starmicronics.stario10.StarIO10Logger
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StarIO10LoggerTest {
    @Test
    fun linesLoggedWhileStartedReachTheLogFolder() {
        val context = RuntimeEnvironment.getApplication()
        val logger = StarIO10Logger.getInstance(context)

        logger.start()
        Logger.of(this).log { "while started" }
        logger.stop()
        Logger.of(this).log { "after stop" }

        // Joins the text of every file in the folder. If listFiles() returns null because no file
        // was ever written, the !! fails the test.
        val logs = File(context.filesDir, "com.starmicronics.stario10/logs").listFiles()!!.joinToString { it.readText() }
        assertTrue(logs.contains("StarIO10 Version: "))
        assertTrue(logs.contains("StarIO10LoggerTest#linesLoggedWhileStartedReachTheLogFolder while started"))
        assertFalse(logs.contains("after stop"))
    }
}
