/*
 * The library's exception kinds, one class per failure category, each passing a message and an
 * error code up to StarIO10Exception. The error code defaults to StarIO10ErrorCode.None. Callers
 * tell failures apart by class and by errorCode; the Bluetooth and USB tests, for example, expect
 * StarIO10IllegalHostDeviceStateException with BluetoothUnavailable or UsbUnavailable.
 * StarIO10UnprintableException is the only kind that adds a field, a printer status that defaults
 * to null.
 */
package com.starmicronics.stario10

class StarIO10ArgumentException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)

class StarIO10AuthenticationException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)

class StarIO10BadResponseException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)

/**
 * The USB test expects this class when the printer's interface claim is refused during open.
 */
class StarIO10CommunicationException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)

class StarIO10IllegalHostDeviceStateException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)

class StarIO10InUseException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)

class StarIO10InvalidOperationException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)

class StarIO10NotFoundException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)

class StarIO10UnknownException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)

class StarIO10UnsupportedModelException(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None) : StarIO10Exception(message, errorCode)

/**
 * status is the printer status that made the job unprintable, when one was read.
 */
class StarIO10UnprintableException(
    message: String,
    errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None,
    val status: StarPrinterStatus? = null
) : StarIO10Exception(message, errorCode)
