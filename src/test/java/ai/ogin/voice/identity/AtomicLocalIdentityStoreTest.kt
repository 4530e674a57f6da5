/*
 * Checks that the local identity is stored once: a second store opened a minute later
 * (first.createdAtEpochMs + 60,000) returns the same identity instead of creating one, and load
 * returns it as well.
 */
package ai.ogin.voice.identity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AtomicLocalIdentityStoreTest {
    @Test
    fun secondOpenReturnsTheStoredIdentity() {
        val context = RuntimeEnvironment.getApplication()
        val first = AtomicLocalIdentityStore(context).loadOrCreate()
        val second = AtomicLocalIdentityStore(context).loadOrCreate(nowEpochMs = first.createdAtEpochMs + 60_000)

        assertEquals(first, second)
        assertEquals(first, AtomicLocalIdentityStore(context).load())
    }
}
