/*
 * Wraps the activity's shareFinalResult as a function of record and final result.
 */
package ai.ogin.voice.history

import ai.ogin.voice.finalresults.MobileFinalResult

private class ShareFinalResultCallback(activity: MeetingDetailActivity) :
    Function2<MeetingHistoryRecord, MobileFinalResult, Unit> by (activity::shareFinalResult)
