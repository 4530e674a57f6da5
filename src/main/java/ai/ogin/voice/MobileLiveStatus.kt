package ai.ogin.voice

/** User-visible LIVE lifecycle. */
enum class MobileLiveStatus { NOT_CONFIGURED, CONNECTING, LIVE, RETRYING, DEGRADED, STOPPED }
