/*
 * The signed-in account as the service reports it, with its cloud transcription entitlement.
 */
package ai.ogin.voice.account

internal class ManagedCloudAccountProfile(
    val email: String,
    val displayName: String,
    val avatarUrl: String?,
    val entitlement: CloudTranscriptionEntitlement,
)
