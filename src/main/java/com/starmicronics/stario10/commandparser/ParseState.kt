package com.starmicronics.stario10.commandparser

/**
 * Define the status of parsing.
 */
enum class ParseState {
    /**
     * Continue reading to complete parse, in case the data length is shortage.
     */
    Incomplete,

    /**
     * Parsing finished successfully.
     */
    Success,

    /**
     * Abort reading, in case something went wrong.
     */
    Failure
}
