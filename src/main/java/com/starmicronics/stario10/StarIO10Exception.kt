/*
 * Exception carrying an error code that stays None unless given to the second constructor; only
 * module code can reassign it, and toString appends its name.
 */
package com.starmicronics.stario10

@Suppress("MemberVisibilityCanBePrivate")
open class StarIO10Exception : Exception {
    var errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None
    internal set

    constructor(message: String) : super(message)

    constructor(message: String, errorCode: StarIO10ErrorCode) : this(message) {
        this.errorCode = errorCode
    }

    override fun toString(): String {
        return String.format("%s errorCode: %s", super.toString(), errorCode.name)
    }


}
