/*
 * Runs the hot-fix check against the backend from LibraryStandIn.get() and checks what is kept on
 * disk. A patch verified with the given RSA key is stored with its description, and applyPatch
 * checks it again without removing it. A check with another key is refused, and nothing is stored.
 * The server and its patch API are set up once per class. Before each test the app's package
 * signature is set to the certificate the patch API holds.
 */
package com.garnonia.hyperion.core.hfhotfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.garnonia.hyperion.core.LibraryStandIn;
import com.garnonia.hyperion.core.hfasynchttp.http.TestServer;
import com.garnonia.hyperion.core.hfhotfix.listener.HFHotFixListener;
import com.garnonia.hyperion.core.hfhotfix.util.HotFixUtil;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Base64;

import stubs.backend.BackendServer;
import stubs.backend.HotFixApi;

/** The hot-fix check against the patch stand-in; the app holds the stand-in's signing certificate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HFHotFixManagerTest {
    private static BackendServer server;
    private static HotFixApi patches;
    private Application app;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = LibraryStandIn.get();
        // patches supplies the AES key, the RSA public key and the signing certificate that every
        // test uses.
        patches = HotFixApi.of(server);
        // Android's own provider, which SignatureVerifier names
        Security.addProvider(new BouncyCastleProvider());
    }

    @Before
    public void installAppSignature() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's mutable package info lets the test replace the signatures the app reports
        // for itself.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(patches.signingCertificate)};
    }

    /**
     * Holds the outcome of one check; a null description together with a null failure means no
     * callback came within the wait.
     */
    private static class Result implements HFHotFixListener {
        String description;
        Integer failure;

        @Override
        public void onHotFixSuccess(String description, int priority) {
            this.description = description;
        }

        @Override
        public void onHotFixFailed(int code, String msg) {
            failure = code;
        }
    }

    private Result check(String rsaKey) throws Exception {
        Result result = new Result();
        HFHotFixManager.checkFixFromServer(app, "reservecar", "1.0", patches.aesKey, rsaKey, result);
        // The result of idleUntil is ignored; on timeout both fields stay null, and the asserts
        // that follow fail.
        TestServer.idleUntil(15000, () -> result.description != null || result.failure != null);
        return result;
    }

    @Test
    public void checkStoresVerifiedPatchThenApplyReverifiesIt() throws Exception {
        Result result = check(patches.rsaPublicKey);
        assertEquals(null, result.failure);
        assertEquals("fixes the fare rounding", result.description);
        File patch = HotFixUtil.getPatchFile(app);
        // The stored patch must have patchId 1 and a non-empty file.
        assertEquals(1, HFHotFixManager.getPatchInfo(app).patchId);
        assertTrue(patch.length() > 0);

        // applyPatch verifies again and keeps the patch; Robolectric's class loader is no dex loader,
        // so the install itself reports false
        assertFalse(HFHotFixManager.applyPatch(app, "1.0"));
        assertTrue(patch.exists());
        assertEquals(1, HFHotFixManager.getPatchInfo(app).patchId);

        // the server has nothing newer than the stored patch
        assertEquals(Integer.valueOf(HFHotFixManager.CODE_NO_PATCH), check(patches.rsaPublicKey).failure);
    }

    @Test
    public void patchSignedForAnotherKeyIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A freshly made 1024-bit key in Base64 X.509 form must make the check fail with
        // CODE_VERIFY_ERROR and leave neither a patch file nor patch info.
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        assertEquals(Integer.valueOf(HFHotFixManager.CODE_VERIFY_ERROR), check(otherKey).failure);
        assertFalse(HotFixUtil.getPatchFile(app).exists());
        assertNull(HFHotFixManager.getPatchInfo(app));
    }
}
