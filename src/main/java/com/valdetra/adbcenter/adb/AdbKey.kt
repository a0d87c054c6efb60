package com.valdetra.adbcenter.adb

import android.util.Base64
import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * ADB authentication key pair.
 *
 * RSA 2048; auth tokens are signed with a PKCS#1 v1.5 type-1 block that
 * starts with the SHA-1 DigestInfo, and the public key is sent in adb's
 * format: base64 of the key blob followed by " " and a name.
 */
class AdbKey private constructor(
    private val privateKey: RSAPrivateKey,
    private val publicKey: RSAPublicKey,
) {
    /** Sign an auth token from the phone. */
    fun sign(token: ByteArray): ByteArray {
        // The token is placed where the SHA-1 hash goes, so it is signed as if it were already the
        // digest.
        val block = SHA1_DIGEST_INFO + token
        // A 2048-bit modulus gives k = 256 bytes.
        val k = privateKey.modulus.bitLength() / 8
        val em = ByteArray(k)
        em[0] = 0x00
        em[1] = 0x01
        var i = 2
        // With the 35-byte block, indexes 2..219 get 0xFF (218 bytes), index 220 gets 0x00 and the
        // block fills 221..255.
        while (i < k - block.size - 1) em[i++] = 0xFF.toByte()
        em[i++] = 0x00
        block.copyInto(em, i)
        // Raw RSA with the private key over the hand-built block is the signature operation
        // itself.
        val c = Cipher.getInstance("RSA/ECB/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, privateKey)
        return c.doFinal(em)
    }

    /** adb_public_key format: 524 bytes of little-endian words. */
    private fun publicKeyBlob(): ByteArray {
        val n = publicKey.modulus
        val two32 = BigInteger.ZERO.setBit(32)
        // n0inv is -n^-1 mod 2^32, which needs an odd modulus. If n^-1 mod 2^32 is x, the value is
        // 2^32 - x.
        val n0inv = two32.subtract(n.mod(two32).modInverse(two32)).toLong() and 0xFFFFFFFFL
        // rr is 2^4096 mod n, the Montgomery R^2 for a 2048-bit key.
        val rr = BigInteger.ZERO.setBit(KEY_BITS * 2).mod(n)

        // 4 * (2 + 128 + 1) = 524 bytes: word count, n0inv, n, rr and the exponent.
        val bb = ByteBuffer.allocate(4 * (2 + 2 * KEY_WORDS + 1)).order(ByteOrder.LITTLE_ENDIAN)
        bb.putInt(KEY_WORDS)
        bb.putInt(n0inv.toInt())
        putWords(bb, n)
        putWords(bb, rr)
        // Only the low 32 bits of the exponent fit in the blob.
        bb.putInt(publicKey.publicExponent.toInt())
        return bb.array()
    }

    /** Public key in adb's text form, NUL terminated. */
    fun adbPublicKey(): ByteArray {
        val b64 = Base64.encodeToString(publicKeyBlob(), Base64.NO_WRAP)
        return "$b64 adbcenter@android\u0000".toByteArray()
    }

    /** MD5 fingerprint of the public key blob as colon separated hex. */
    fun fingerprint(): String {
        // The digest covers the adb blob, not the X.509 encoding stored on disk.
        val md = MessageDigest.getInstance("MD5").digest(publicKeyBlob())
        return md.joinToString(":") { "%02X".format(it) }
    }

    private fun putWords(bb: ByteBuffer, value: BigInteger) {
        var v = value
        val mask = BigInteger.valueOf(0xFFFFFFFFL)
        // Words are written least significant first. Exactly KEY_WORDS words are written, and
        // anything above 2048 bits is dropped.
        repeat(KEY_WORDS) {
            bb.putInt(v.and(mask).toInt())
            v = v.shiftRight(32)
        }
    }

    companion object {
        private const val KEY_BITS = 2048
        private const val KEY_WORDS = KEY_BITS / 32

        // DER-encoded DigestInfo for SHA-1.
        private val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E,
            0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14,
        )

        @Volatile
        private var cached: AdbKey? = null

        /** Load the persisted key, or generate a fresh one if there is none or it can't be read. */
        @Synchronized
        fun get(dir: File): AdbKey {
            cached?.let { return it }
            val priv = File(dir, "adbkey.pri")
            val pub = File(dir, "adbkey.pub")
            val key = if (priv.exists() && pub.exists()) {
                try {
                    // An unreadable pair is replaced by a fresh key that overwrites both files, so
                    // the device has to trust it again.
                    load(priv, pub)
                } catch (e: Exception) {
                    generate(priv, pub)
                }
            } else {
                generate(priv, pub)
            }
            cached = key
            return key
        }

        /**
         * Switch this app to an existing adb private key, for example one
         * the device already trusts, and persist it.
         *
         * [raw] is either a DER PKCS#8 private key blob (the adbkey file) or
         * that same blob base64 encoded, possibly PEM wrapped.
         */
        @Synchronized
        fun importPrivateKey(dir: File, raw: ByteArray): AdbKey {
            val kf = KeyFactory.getInstance("RSA")
            val priv = kf.generatePrivate(PKCS8EncodedKeySpec(toDer(raw))) as RSAPrivateKey
            // RSAPrivateKey exposes no public exponent; take it from the
            // CRT parameters instead of asking the user for it.
            val e = (priv as? RSAPrivateCrtKey)?.publicExponent
                ?: throw IllegalArgumentException("no public exponent in this file - pick the adbkey file, not adbkey.pub")
            // The blob layout is fixed at 64 words, so only 2048-bit keys can be sent.
            if (priv.modulus.bitLength() != KEY_BITS) {
                throw IllegalArgumentException("adb keys are $KEY_BITS bit, this one is ${priv.modulus.bitLength()}")
            }
            val pub = kf.generatePublic(RSAPublicKeySpec(priv.modulus, e)) as RSAPublicKey

            val priF = File(dir, "adbkey.pri")
            val pubF = File(dir, "adbkey.pub")
            priF.parentFile?.mkdirs()
            // PKCS#8 and X.509 encodings are written here because those are what load() reads.
            priF.writeBytes(priv.encoded)
            pubF.writeBytes(pub.encoded)
            // Replacing the cache makes later get() calls return the imported key.
            return AdbKey(priv, pub).also { cached = it }
        }

        /** Drop the cached key so the next [get] loads or creates it again. */
        @Synchronized
        fun reset() {
            // The files stay on disk, so get() reloads the same key unless they were removed.
            cached = null
        }

        private fun toDer(raw: ByteArray): ByteArray {
            // A leading 0x30 byte is taken as a DER SEQUENCE tag and passed through untouched.
            if (raw.isNotEmpty() && raw[0] == 0x30.toByte()) return raw // already DER
            val text = String(raw, Charsets.US_ASCII)
                .replace(Regex("-----[A-Z ]+-----"), "")
                .replace(Regex("\\s"), "")
            if (text.isEmpty()) throw IllegalArgumentException("that file is empty")
            return Base64.decode(text, Base64.DEFAULT)
        }

        private fun load(priv: File, pub: File): AdbKey {
            val kf = KeyFactory.getInstance("RSA")
            val p = kf.generatePrivate(PKCS8EncodedKeySpec(priv.readBytes())) as RSAPrivateKey
            val u = kf.generatePublic(X509EncodedKeySpec(pub.readBytes())) as RSAPublicKey
            return AdbKey(p, u)
        }

        private fun generate(priv: File, pub: File): AdbKey {
            val kpg = KeyPairGenerator.getInstance("RSA")
            kpg.initialize(KEY_BITS)
            val kp = kpg.generateKeyPair()
            priv.parentFile?.mkdirs()
            priv.writeBytes(kp.private.encoded)
            pub.writeBytes(kp.public.encoded)
            return AdbKey(kp.private as RSAPrivateKey, kp.public as RSAPublicKey)
        }
    }
}
