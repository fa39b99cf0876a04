package com.starmicronics.starlogger

/* Definition of StarLogger API specification of JniInterface Kotlin language binding */
object StarLogger {
    private var libraryLoaded = false
    private fun loadNativeLibrary() {
        // The flag makes the library load once per process, whichever public method is called
        // first.
        if (!libraryLoaded) {
            // NOTE: In the case where you use this SDK, you need to add the SDK libraries to your project.
            System.loadLibrary("StarLogger")
            libraryLoaded = true
        }
    }
    /**
     * These native functions fail if called before loadNativeLibrary has run.
     */
    private external fun initFromJni(directoryPath: String)
    private external fun setHeaderFromJni(header: String)
    private external fun logFromJni(message: String)

    /** Initialize the native library and set the log directory.
     * @param directoryPath: Specify the directory where log files should be saved.
     */
    fun initialize(directoryPath: String) {
        // Calling initialize first sets the log directory; setHeader and outputLog load the
        // library but do not set a directory.
        loadNativeLibrary()
        initFromJni(directoryPath)
    }

    /** Set one header that will be common to all messages.
     * @param header: Specify the header that will be common to all messages.
     */
    fun setHeader(header: String) {
        loadNativeLibrary()
        setHeaderFromJni(header)
    }
    
    /** Record messages for later storage.
     * @param message: Specify the message to log.
     */
    fun outputLog(message: String) {
        loadNativeLibrary()
        logFromJni(message)
    }
}
