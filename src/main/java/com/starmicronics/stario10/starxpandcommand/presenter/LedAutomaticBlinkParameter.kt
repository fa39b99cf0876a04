/*
 * Pairs a presenter LED type with its on and off blink times.
 */
package com.starmicronics.stario10.starxpandcommand.presenter

class LedAutomaticBlinkParameter(val type: LedType, val onTime: Int, val offTime: Int)
