/*
 * Checks at construction that the actions and their edit events form a consistent ledger, and
 * throws IllegalArgumentException on any breach.
 */
package ai.ogin.voice.actions

/**
 * Immutable, hash-chained mirror of the action store for cross-checking.
 *
 * Every current action record must have exactly one append-only edit chain from
 * revision 1 to its current revision.
 */
data class MeetingActionLedger(
  val actions: List<MeetingAction> = emptyList(),
  val events: List<MeetingActionEvent> = emptyList(),
) {
  init {
    require(actions.size <= MAX_ACTIONS)
    require(events.size <= MAX_EVENTS)
    require(actions.map { it.actionId }.distinct().size == actions.size)
    require(events.map { it.eventId }.distinct().size == events.size)
    val eventsByAction = events.groupBy { it.actionId }
    actions.forEach { action ->
      val chain = eventsByAction[action.actionId].orEmpty().sortedBy { it.toVersion }
      require(chain.size == action.recordVersion)
      // For recordVersion 3 the sorted versions must read exactly 1, 2, 3, so gaps and duplicate
      // versions both fail.
      require(chain.map { it.toVersion } == (1..action.recordVersion).toList())
      // The newest event's after-hash must equal the digest recomputed from the action as it is
      // stored now.
      require(chain.last().afterSha256 == actionDigest(action))
      // Each event's before-hash must match the previous event's after-hash, which links one
      // revision to the next.
      chain.zipWithNext().forEach { (older, newer) ->
        require(older.afterSha256 == newer.beforeSha256)
      }
    }
    // Every event must belong to a current action.
    require(events.all { event -> actions.any { it.actionId == event.actionId } })
  }

  companion object {
    const val MAX_ACTIONS = 2_000
    const val MAX_EVENTS = 20_000
  }
}
