package com.starmicronics.stario10.command

/**
 * Pairs each settings mode with the single byte exposed through code.
 */
enum class SettingsMode(val code: Byte) {
    User(0x23),    // '#'
    Factory(0x3B); // ';'
}
