/*
 * Sound bytes and a volume for playing a sound once.
 */
package com.starmicronics.stario10.starxpandcommand.melodyspeaker

class DriveOneTimeSoundParameter(val source: ByteArray, val volume: Int)
