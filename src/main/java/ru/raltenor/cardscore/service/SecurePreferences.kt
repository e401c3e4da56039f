/*
 * Base for preference stores that keep each value either as a plain entry or as Base64 ciphertext
 * of its JSON. The crypto strategy is picked once by API level. From API 18 it is an RSA pair in
 * the Android key store, generated with the newer spec from API 23. Below API 18 it is a Conceal
 * key chain. Each inner live-data class binds one LiveData to one preference key. Every set or
 * post writes the preference first and then notifies observers. Reads fall back to the stored
 * entry, so subclasses declare fields as these wrappers.
 */
package ru.raltenor.cardscore.service

import android.annotation.TargetApi
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.android.crypto.keychain.AndroidConceal
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.facebook.soloader.SoLoader
import com.google.gson.Gson
import ru.raltenor.core.util.log
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.ProviderException
import java.util.Calendar
import java.util.GregorianCalendar
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.security.auth.x500.X500Principal

@Suppress("UNCHECKED_CAST")
abstract class SecurePreferences constructor(context: Context, prefName: String) {
    /**
     * Subclasses also use it directly for entries that skip the wrappers, as plain unencrypted
     * values.
     */
    protected val preferences: SharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)

    /**
     * Every encrypted ObjectLiveData of this instance goes through this one strategy.
     */
    private val cryptoStrategy = CryptoStrategy.Factory.create(context)

    private val gson = Gson()

    companion object {
        // One alias serves both key-store strategies, so all encrypted values share one key pair.
        private var keyAlias = "KEY_ALIAS"
    }

    private interface CryptoStrategy {
        fun encrypt(value: String): String?
        fun decrypt(value: String?): String?

        companion object Factory {
            // The first matching branch wins. API 23 and up uses KeyGenParameterSpec and 18 to 22
            // uses KeyPairGeneratorSpec. Older versions use Conceal with the entity name data.
            fun create(context: Context): CryptoStrategy {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    KeyStoreCryptoApi23(context, keyAlias)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    KeyStoreCrypto(context, keyAlias)
                } else {
                    KeyChainCrypto(context, "data")
                }
            }
        }
    }

    /**
     * Реализация шифрования для api<18
     */
    private class KeyChainCrypto constructor(private val context: Context, private val entityId: String) : CryptoStrategy {
        init {
            // Loads the native code Conceal needs before any encrypt or decrypt runs.
            SoLoader.init(context, false)
        }

        override fun encrypt(value: String): String? {
            val keyChain = SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256)
            val crypto = AndroidConceal.get().createDefaultCrypto(keyChain)
            // Returns null when native crypto is unavailable or encryption throws, so callers get
            // no ciphertext rather than an exception.
            if (!crypto.isAvailable) {
                return null
            } else {
                try {
                    // The entity must be the same here and in decrypt for the ciphertext to be
                    // read back.
                    val cipherText = crypto.encrypt(value.toByteArray(charset("UTF-8")), Entity.create(entityId))
                    return Base64.encodeToString(cipherText, Base64.DEFAULT)
                } catch (ex: Exception) {
                    ex.log()
                }
            }
            return null
        }


        /**
         * Null in gives null out, and a corrupt entry also yields null after logging.
         */
        override fun decrypt(value: String?): String? {
            if (value == null) {
                return null
            }
            val keyChain = SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256)
            val crypto = AndroidConceal.get().createDefaultCrypto(keyChain)
            if (!crypto.isAvailable) {
                return null
            } else {
                try {
                    val plainBytes = crypto.decrypt(Base64.decode(value, Base64.DEFAULT), Entity.create(entityId))
                    return String(plainBytes)
                } catch (e: Exception) {
                    e.log()
                }
            }

            return null
        }



    }

    /**
     * Реализация шифрования для api>=18
     */
    private open class KeyStoreCrypto constructor(private val context: Context, val keyAlias: String) : CryptoStrategy {
        /**
         * RSA modulus in bits; cryptBlocks derives its chunk sizes from it.
         */
        private val keySize = 2048
        /**
         * Loading with null opens the Android key store without a password.
         */
        private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }


        override fun encrypt(value: String): String? {
            // The key pair is created on first use, and null is returned if that fails.
            if (!ensureKeyExists()) return null;

            return try {
                // Encrypts with the certificate's public key, so only the private key held in the
                // key store can decrypt it.
                val publicKey = keyStore.getCertificate(keyAlias).publicKey
                val input = value.toByteArray(charset("UTF-8"))
                val inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, publicKey) }
                val encryptedBytes = cryptBlocks(inputCipher, input, Cipher.ENCRYPT_MODE)
                Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
            } catch (e: Exception) {
                // On any failure the key entry is deleted. The next call then generates a new
                // pair, and text encrypted under the old key no longer decrypts.
                deleteKey()
                e.log()
                null
            }
        }

        override fun decrypt(value: String?): String? {
            if (value == null || !ensureKeyExists()) return null;

            try {
                val privateKey = keyStore.getKey(keyAlias, null)
                val input = Base64.decode(value, Base64.DEFAULT)
                val outputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, privateKey) }
                val decryptedBytes = cryptBlocks(outputCipher, input, Cipher.DECRYPT_MODE)
                return String(decryptedBytes)
            } catch (e: Exception) {
                //удаляем ключ, если не смогли расшифровать
                deleteKey()
                e.log()
            }

            return null
        }



        /**
         * Returns true when the alias exists or was just created. On failure it removes any
         * partial entry and returns false.
         */
        private fun ensureKeyExists(): Boolean {
            try {
                if (!keyStore.containsAlias(keyAlias)) {
                    createKeyPair()
                }
                return true
            } catch (e: Exception) {
                deleteKey()
                e.log()
            }

            return false
        }

        private fun deleteKey() {
            try {
                keyStore.deleteEntry(keyAlias)
            } catch (e: Exception) {
                e.log()
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Throws(NoSuchProviderException::class, NoSuchAlgorithmException::class, InvalidAlgorithmParameterException::class,
                InvalidKeyException::class, ProviderException::class)
        /**
         * Open so the API 23 subclass can swap the generation spec. Generating the pair stores it
         * under keyAlias, which later lookups rely on.
         */
        open fun createKeyPair() {
            // These dates bound the certificate's validity; the end comes from adding one to the
            // ERA field of the current calendar.
            val start = GregorianCalendar()
            val end = GregorianCalendar()
            end.add(Calendar.ERA, 1)

            val keyPairGeneratorSpec = KeyPairGeneratorSpec.Builder(context)
                    .setAlias(keyAlias)
                    .setStartDate(start.time)
                    .setEndDate(end.time)
                    .setSubject(X500Principal("CN=$keyAlias"))
                    .setSerialNumber(BigInteger.valueOf(1))
                    .build()

            val generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")

            generator.initialize(keyPairGeneratorSpec)
            generator.generateKeyPair()
        }

        /**
         * RSA takes one block per doFinal, so the input is cut into chunks and the outputs are
         * joined in order.
         */
        @Throws(IllegalBlockSizeException::class, BadPaddingException::class)
        private fun cryptBlocks(cipher: Cipher, value: ByteArray, opMode: Int): ByteArray {
            var result = byteArrayOf()
            // With a 2048-bit key a block is 256 bytes, and PKCS1 padding takes 11 of them when
            // encrypting, so chunks are 245 bytes in and 256 bytes out. For example, 500 bytes
            // encrypt as chunks of 245, 245 and 10, giving 768 bytes, and those 768 decrypt in
            // three chunks of 256.
            val max = if (opMode == Cipher.ENCRYPT_MODE) keySize / 8 - 11 else keySize / 8
            // The first chunk is smaller when the whole input fits in one block. Empty input still
            // makes one doFinal on zero bytes.
            var current = ByteArray(if (value.size > max) max else value.size)

            for (i in value.indices) {
                // A full chunk is flushed when the index reaches a multiple of max, before the
                // byte at that index is copied.
                if (i > 0 && i % max == 0) {
                    result = concatBytes(result, cipher.doFinal(current))
                    // The next chunk is max bytes long, or just the remainder for the last one.
                    // With 500 bytes, at i = 490 the chunk is 10 bytes.
                    current = ByteArray(if (i + max > value.size) value.size - i else max)
                }
                current[i % max] = value[i]
            }
            // Flushes the final chunk, which the loop itself never flushes.
            result = concatBytes(result, cipher.doFinal(current))
            return result
        }

        /**
         * Copies a and then b into a new array. It runs once per block, so the result is
         * reallocated for each one.
         */
        private fun concatBytes(a: ByteArray, b: ByteArray): ByteArray {
            val result = ByteArray(a.size + b.size)
            for (i in a.indices) result[i] = a[i]
            for (i in b.indices) result[a.size + i] = b[i]
            return result
        }

    }

    /**
     * В api 23 ключ генерируется иначе
     */
    private class KeyStoreCryptoApi23 constructor(context: Context, keyAlias: String) : KeyStoreCrypto(context, keyAlias) {

        @TargetApi(Build.VERSION_CODES.M)
        @Throws(NoSuchProviderException::class, NoSuchAlgorithmException::class, InvalidAlgorithmParameterException::class,
                InvalidKeyException::class, ProviderException::class)
        /**
         * The purposes, ECB mode and PKCS1 padding match the RSA/ECB/PKCS1Padding cipher used in
         * encrypt and decrypt. Cipher.init rejects a key-store key whose allowed modes do not
         * include them.
         */
        override fun createKeyPair() {
            val generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            generator.initialize(KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build())

            generator.generateKeyPair()
        }

    }

    /*------------------------------Хранилище данных---------------------------------------*/

    inner class StringLiveData(private val key: String, private val defaultValue: String?) : MutableLiveData<String?>() {
        /**
         * Uses super.postValue so the value just read is not written back. Observers get it
         * asynchronously on the main thread.
         */
        init {
            super.postValue(read())
        }

        /**
         * Always reads from preferences rather than the LiveData field. A read right after
         * postValue therefore already sees the saved value.
         */
        override fun getValue() = read()

        override fun postValue(value: String?) {
            postAndSave(value)
        }

        override fun setValue(value: String?) {
            setAndSave(value)
        }

        fun read() = preferences.getString(key, defaultValue)

        fun setAndSave(value: String?) {
            save(value)
            super.setValue(value)
        }

        fun postAndSave(value: String?) {
            save(value)
            super.postValue(value)
        }

        /**
         * Null removes the key, so later reads fall back to defaultValue.
         */
        private fun save(value: String?) {
            if (value != null) {
                preferences.edit().putString(key, value).apply()
            } else {
                preferences.edit().remove(key).apply()
            }
        }
    }

    inner class BooleanLiveData(private val key: String, private val defaultValue: Boolean?) : MutableLiveData<Boolean?>() {
        init {
            super.postValue(read())
        }

        override fun getValue() = read()

        override fun postValue(value: Boolean?) {
            postAndSave(value)
        }

        override fun setValue(value: Boolean?) {
            setAndSave(value)
        }

        /**
         * A null default reads as false.
         */
        fun read() = preferences.getBoolean(key, defaultValue ?: false)

        fun setAndSave(value: Boolean?) {
            save(value)
            super.setValue(value)
        }

        fun postAndSave(value: Boolean?) {
            save(value)
            super.postValue(value)
        }

        private fun save(value: Boolean?) {
            if (value != null) {
                preferences.edit().putBoolean(key, value).apply()
            } else {
                preferences.edit().remove(key).apply()
            }
        }
    }

    inner class ObjectLiveData<T> constructor(
            private val key: String,
            private val valueClass: Class<T>,
            private val encrypted: Boolean = true
    ) : LiveData<T>() {

        /**
         * Loads the stored object into LiveData at creation; at this point there is no cached
         * value, so getValue reads preferences.
         */
        init {
            super.setValue(getValue())
        }

        /**
         * Returns the cached object when there is one. Otherwise it decrypts the stored entry if
         * needed and parses the JSON into valueClass. A missing entry or failed decrypt gives a
         * null string, which Gson turns into null.
         */
        override fun getValue(): T? {
            if (super.getValue() != null)
                return super.getValue()

            val string = preferences.getString(key, null)
            val json = if (encrypted) cryptoStrategy.decrypt(string) else string
            return gson.fromJson(json, valueClass)
        }

        /**
         * Null deletes the key. Otherwise the JSON is stored, encrypted first unless encrypted is
         * false. If encryption returns null, putString with null removes the key.
         */
        fun persist(o: T?) {
            if (o == null) {
                preferences.edit().remove(key).apply()
            } else {
                val json = gson.toJson(o)
                val encryptedJson = if (encrypted) cryptoStrategy.encrypt(json) else json
                preferences.edit().putString(key, encryptedJson).apply()
            }
        }

        /**
         * Made public, since LiveData keeps this protected, so owners can write through the
         * wrapper.
         */
        public override fun setValue(value: T?) {
            persist(value)
            super.setValue(value)
        }

        /**
         * Saves at once on the calling thread, while the LiveData update reaches observers later
         * on the main thread.
         */
        public override fun postValue(value: T?) {
            persist(value)
            super.postValue(value)
        }
    }

}
