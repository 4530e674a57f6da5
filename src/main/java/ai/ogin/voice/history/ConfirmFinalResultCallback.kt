/*
 * Wraps the activity's confirmFinalResult, so invoking this object calls that method on the given
 * activity.
 */
package ai.ogin.voice.history

import ai.ogin.voice.finalresults.MobileFinalResult

private class ConfirmFinalResultCallback(activity: MeetingDetailActivity) :
    Function2<MeetingHistoryRecord, MobileFinalResult, Unit> by (activity::confirmFinalResult)
