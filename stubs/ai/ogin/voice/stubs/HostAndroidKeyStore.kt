/*
 * Host stand-in for Android's keystore, a device part that Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that keeps its keys in this process's memory. It offers what the app calls: the
 * KeyStore type "AndroidKeyStore" (keys read, listed and deleted by alias) and an AES KeyGenerator
 * that takes a KeyGenParameterSpec and keeps the new key under the spec's alias, as the device does.
 * Its keys are plain AES keys, so the JDK's own ciphers use them. HostAndroidKeyStoreInstaller, a
 * Robolectric lifecycle plugin named in src/test/resources/META-INF/services, installs it before
 * every Robolectric test and the start.
 */
package ai.ogin.voice.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class HostAndroidKeyStoreProvider : Provider(NAME, "1.0", "Host stand-in for Android's keystore") {
    init {
        putService(object : Service(this, "KeyStore", NAME, HostKeyStoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = HostKeyStoreSpi()
        })
        putService(object : Service(this, "KeyGenerator", "AES", HostAesKeyGeneratorSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = HostAesKeyGeneratorSpi()
        })
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** The keystore's contents, by alias, for as long as this process runs. */
        internal val keys = ConcurrentHashMap<String, SecretKey>()
    }
}

class HostAndroidKeyStoreInstaller : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // Each Robolectric sandbox loads its own copy of the provider; the current one replaces any other.
        if (Security.getProvider(HostAndroidKeyStoreProvider.NAME)?.javaClass != HostAndroidKeyStoreProvider::class.java) {
            Security.removeProvider(HostAndroidKeyStoreProvider.NAME)
            Security.addProvider(HostAndroidKeyStoreProvider())
        }
    }
}

class HostKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = HostAndroidKeyStoreProvider.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        require(stream == null) { "the Android keystore loads from no stream" }
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

    override fun engineSize(): Int = keys.size

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are created by the keystore's own generator")

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are created by the keystore's own generator")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("certificates are not kept")

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("the Android keystore is not exported")
}

class HostAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        require(params is KeyGenParameterSpec) { "the Android keystore needs a KeyGenParameterSpec" }
        require(params.keySize in setOf(-1, 128, 192, 256)) { "AES key size is invalid" }
        spec = params
    }

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("the Android keystore needs a KeyGenParameterSpec")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("the Android keystore needs a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val params = checkNotNull(spec) { "key generator is not initialised" }
        val bytes = ByteArray(if (params.keySize == -1) 32 else params.keySize / 8)
        SecureRandom().nextBytes(bytes)
        return SecretKeySpec(bytes, "AES").also { HostAndroidKeyStoreProvider.keys[params.keystoreAlias] = it }
    }
}
