/*
 * Verifies a purchase's signed data against a Base64-encoded X.509 RSA public key, in two stages.
 * First the key is decoded and built into an RSA key, and any failure there becomes an
 * IOException. Then the data's UTF-8 bytes are checked against the Base64-decoded signature with
 * SHA1withRSA, where any failure is logged and gives false. A caller can therefore tell a key that
 * cannot be used, which throws, from a purchase that does not match, which returns false.
 */
package com.bravador.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data came from Play: the data is signed with the private key of the
 * publisher account, and is checked here against its Base64-encoded X.509 RSA public key.
 */
public final class Security {
    private static final String TAG = "BillingSecurity";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private Security() {
    }

    /**
     * @return true only when the signature verifies; false for empty input or a bad signature.
     * @throws IOException when the key can't be decoded or read.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // TextUtils.isEmpty is true for null as well as for "", so a null signature returns false
        // here instead of failing later in Base64.decode.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "verifyPurchase: missing key, data or signature.");
            return false;
        }

        final PublicKey publicKey;
        try {
            publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Both a Base64 error, which surfaces as IllegalArgumentException, and a key spec that
            // KeyFactory rejects end here, so the caller sees an unusable key as an exception and
            // not as a failed purchase.
            throw new IOException("Invalid public key: " + e.getMessage(), e);
        }

        try {
            final Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.w(TAG, "verifyPurchase: signature does not match the data.");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A signature that is not valid Base64 makes decode throw IllegalArgumentException,
            // which lands here and returns false just like a mismatch.
            Log.w(TAG, "verifyPurchase: signature can't be checked: " + e);
        }
        return false;
    }
}
