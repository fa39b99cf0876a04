/*
 * Lets internal code use the public util ControlCode enum under the same name.
 */
package com.starmicronics.stario10.internal.util

internal typealias ControlCode = com.starmicronics.stario10.util.ControlCode
