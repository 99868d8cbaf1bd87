/*
 * Checks the two local secret helpers. Vault seals and opens strings once the keystore stub is
 * installed. PinVerifier builds and checks PIN hashes in a local "sha256:" form and in a
 * "pbkdf2-sha256:<iterations>:<hash>" form, with the hash derived here through the platform's
 * PBKDF2 factory.
 */
package com.teltalia.data

import android.app.Application
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStub

/** Sealed local secrets and profile PINs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecretsTest {
    @Test fun vaultSealsWithAFreshIvAndRefusesTamperedValues() {
        AndroidKeyStoreStub.install()
        val vault = Vault(RuntimeEnvironment.getApplication())
        val first = vault.seal("{\"password\":\"secret\"}")
        // Sealing the same text twice must give different output.
        assertNotEquals(first, vault.seal("{\"password\":\"secret\"}"))
        // A second Vault on the same context opens the first Vault's output.
        assertEquals("{\"password\":\"secret\"}", Vault(RuntimeEnvironment.getApplication()).open(first))
        // Adds one to the last decoded byte; open must then return null rather than the text.
        val bytes = Base64.getDecoder().decode(first).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(vault.open(Base64.getEncoder().encodeToString(bytes)))
    }

    @Test fun pinVerifierAcceptsOnlyTheRightPinInLocalAndCloudForms() {
        val (stored, salt) = PinVerifier.create("1234")
        assertTrue(stored.startsWith("sha256:"))
        assertTrue(PinVerifier.verify("1234", stored, salt))
        assertFalse(PinVerifier.verify("1235", stored, salt))
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec("4321".toCharArray(), "cloud-salt".toByteArray(), 100_000, 256)).encoded
        val cloud = "pbkdf2-sha256:100000:" + Base64.getEncoder().encodeToString(hash)
        assertTrue(PinVerifier.verify("4321", cloud, "cloud-salt"))
        // With the count in the string changed to 1000 the check must fail, so the written count
        // takes part in the check.
        assertFalse(PinVerifier.verify("4321", cloud.replace(":100000:", ":1000:"), "cloud-salt"))
    }
}
