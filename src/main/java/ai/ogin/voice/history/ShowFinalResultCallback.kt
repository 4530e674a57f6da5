/*
 * Wraps the activity's showFinalResult as a two-argument function object through delegation.
 */
package ai.ogin.voice.history

import ai.ogin.voice.finalresults.MobileFinalResult

private class ShowFinalResultCallback(activity: MeetingDetailActivity) :
    Function2<MeetingHistoryRecord, MobileFinalResult, Unit> by (activity::showFinalResult)
