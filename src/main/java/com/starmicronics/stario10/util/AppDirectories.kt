/*
 * Returns a fixed-named folder under the app's private files directory, creating it and any
 * missing parents on each call; the result of mkdirs is ignored.
 */
package com.starmicronics.stario10.util

import android.content.Context
import java.io.File

internal class AppDirectories {

    companion object {
        private const val DEFAULT_DIR_NAME = "com.starmicronics.stario10"

        fun getAppDirectory(context: Context): File {
            return File(context.filesDir, DEFAULT_DIR_NAME).also { dir -> dir.mkdirs() }
        }
    }
}
