package com.starmicronics.stario10.util

/**
 * ASCII control codes used in printer commands and replies. Every accessor gives the same byte.
 */
enum class ControlCode(val value: Byte) {
    NULL(0x00),
    SOH(0x01),
    ETX(0x03),
    EOT(0x04),
    ACK(0x06),
    LF(0x0A),
    CR(0x0D),
    DLE(0x10),
    NAK(0x15),
    ETB(0x17),
    ESC(0x1B),
    FS(0x1C),
    GS(0x1D),
    RS(0x1E);

    /**
     * Returns value unchanged, so code and value are interchangeable.
     */
    val code: Byte get() = value
}
