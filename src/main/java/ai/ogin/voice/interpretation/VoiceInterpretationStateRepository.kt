/*
 * Contract for loading and saving one session's interpretation snapshot, keyed by session id. The
 * nullable result lets an implementation report that no state is stored.
 */
package ai.ogin.voice.interpretation

import android.system.ErrnoException
import java.io.IOException
import org.json.JSONException

interface VoiceInterpretationStateRepository {
  @Throws(ErrnoException::class, IOException::class, JSONException::class)
  fun load(sessionId: String): VoiceInterpretationSnapshot?

  @Throws(ErrnoException::class, IOException::class, JSONException::class)
  fun save(snapshot: VoiceInterpretationSnapshot)
}
