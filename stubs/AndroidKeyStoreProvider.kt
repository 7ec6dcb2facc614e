// STAND-IN: Robolectric has no Android Keystore. This small JCA provider named "AndroidKeyStore"
// keeps generated AES keys in memory so that Vault runs unchanged. The tests and the Robolectric
// launcher register it (AndroidKeyStoreProvider.install()); the app itself never does.
package ru.selrira.mobile.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    private val secrets = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Generator()
        })
    }

    inner class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256

        override fun engineInit(random: SecureRandom?) = error("A KeyGenParameterSpec is needed")
        override fun engineInit(size: Int, random: SecureRandom?) = error("A KeyGenParameterSpec is needed")
        override fun engineInit(spec: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec as KeyGenParameterSpec
            alias = spec.keystoreAlias
            bits = spec.keySize.takeIf { it > 0 } ?: 256
        }

        override fun engineGenerateKey(): SecretKey {
            // The key is a plain SecretKeySpec whose getEncoded returns the raw bytes, while keys
            // made in the Android Keystore keep their material inside it and give null there.
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            secrets[alias ?: error("Not initialised")] = key
            return key
        }
    }

    inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secrets[alias]
        override fun engineDeleteEntry(alias: String) { secrets.remove(alias) }
        override fun engineContainsAlias(alias: String) = alias in secrets
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(secrets.keys.toList())
        override fun engineSize() = secrets.size
        override fun engineIsKeyEntry(alias: String) = alias in secrets
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = error("Not stored")
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            secrets[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = error("Not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = error("Not supported")
    }

    companion object {
        /** Registers a fresh, empty key store in place of any earlier one. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
