/*
 * The three presenter LED types a blink parameter can name.
 */
package com.starmicronics.stario10.starxpandcommand.presenter

enum class LedType { Holding, Error, Idle }
