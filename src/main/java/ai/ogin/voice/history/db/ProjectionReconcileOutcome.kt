/*
 * Names the three outcomes of reconciling one record against stored rows.
 */
package ai.ogin.voice.history.db

enum class ProjectionReconcileOutcome {
    INSERTED,
    REFRESHED,
    STALE_IGNORED,
}
