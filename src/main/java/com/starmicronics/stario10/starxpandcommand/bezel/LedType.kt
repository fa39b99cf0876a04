/*
 * The three bezel LED types an automatic blink parameter can name.
 */
package com.starmicronics.stario10.starxpandcommand.bezel

enum class LedType { Holding, Error, Idle }
