/*
 * Picks a stored sound by area and number, and sets its volume.
 */
package com.starmicronics.stario10.starxpandcommand.melodyspeaker

class DriveRegisteredSoundParameter(val area: SoundStorageArea, val number: Int, val volume: Int)
