/*
 * Wraps an int as a set of bit flags, built from a byte or from the eight single-bit constants
 * bit1 through bit128. union, without and intersect each return a new instance and leave both
 * operands unchanged. Equality and hashing depend only on the bits, so flags can be compared and
 * used as map keys.
 */
package com.starmicronics.stario10.util

import com.starmicronics.stario10.extension.toUnsignedInt

internal class BitFlags private constructor(private val bits: Int) {

    constructor(bitsByte: Byte) : this(bitsByte.toUnsignedInt())

    fun getBits(): Int = bits

    fun union(flags: BitFlags) = BitFlags(bits or flags.bits)
    fun without(flags: BitFlags) = BitFlags(bits.and(flags.bits.inv()))
    fun intersect(flags: BitFlags) = BitFlags(bits and flags.bits)
    /**
     * True when every bit of flags is also set here; for example 0b0101 contains bit1.union(bit4)
     * but not bit2, and any set contains an empty one.
     */
    fun contains(flags: BitFlags) = intersect(flags) == flags

    override fun equals(other: Any?) = this === other || (other is BitFlags && this.bits == other.bits)
    override fun hashCode() = bits.hashCode()
    override fun toString() = "${javaClass.simpleName}(bits=0b${bits.toString(2)})"

    companion object {
        val bit1 = BitFlags(0b00000001)
        val bit2 = BitFlags(0b00000010)
        val bit4 = BitFlags(0b00000100)
        val bit8 = BitFlags(0b00001000)
        val bit16 = BitFlags(0b00010000)
        val bit32 = BitFlags(0b00100000)
        val bit64 = BitFlags(0b01000000)
        val bit128 = BitFlags(0b10000000)
    }
}
