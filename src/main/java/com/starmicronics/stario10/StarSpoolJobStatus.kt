/*
 * Holder for one spool job's reported status. Its properties are readable publicly, but their
 * setters are internal, so only library code fills them in. Until a field is set it keeps its
 * default: 0, Unknown, an empty string, or settings of (false, 0, "").
 */
package com.starmicronics.stario10

class StarSpoolJobStatus {

    var jobId: Int = 0
        internal set
    var jobState: SpoolJobState = SpoolJobState.Unknown
        internal set
    var elapsedTime: Int = 0
        internal set
    var jobReceivedInterface: SpoolJobReceivedInterface = SpoolJobReceivedInterface.Unknown
        internal set
    var appInfo: String = ""
        internal set
    var hostModel: String = ""
        internal set
    var hostOS: String = ""
        internal set
    var hostIpAddress: String = ""
        internal set
    var jobSettings: StarSpoolJobSettings = StarSpoolJobSettings(false, 0, "")
        internal set

    /**
     * Builds a single line of "name : value" pairs separated by commas. jobSettings appears
     * through its own toString.
     */
    override fun toString(): String {
        return "jobId : $jobId, " +
            "jobState : $jobState, " +
            "elapsedTime : $elapsedTime, " +
            "jobReceivedInterface : $jobReceivedInterface, " +
            "appInfo : $appInfo, " +
            "hostModel : $hostModel, " +
            "hostOS : $hostOS, " +
            "hostIpAddress : $hostIpAddress, " +
            "jobSettings : $jobSettings"
    }
}
