/*
 * Presenter mode flags for loop, hold and retract, plus a hold time.
 */
package com.starmicronics.stario10.starxpandcommand.presenter

class ModeParameter(val loop: Boolean, val hold: Boolean, val retract: Boolean, val holdTime: Int)
