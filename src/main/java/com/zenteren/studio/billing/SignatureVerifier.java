/*
 * Checks a purchase payload against a Base64 signature using an RSA public key embedded as a
 * Base64 X.509 string. verifyPurchase rejects an empty payload or signature, decodes the key
 * through decodePublicKey, then hands both to verifySignature, which checks a SHA1withRSA
 * signature over the payload bytes. Bad signatures, bad keys and empty inputs are logged and
 * reported as false; a missing algorithm is rethrown as a RuntimeException.
 */
package com.zenteren.studio.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

class SignatureVerifier {

    private static PublicKey decodePublicKey(String encodeRsaPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodeRsaPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA implementation is raised as an unchecked error rather than reported as
            // a false result.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.w("IABUtil/Security", msg);
            // A malformed key becomes an IOException, which verifyPurchase catches and turns into
            // false.
            throw new IOException(msg);
        }
    }

    /**
     * Returns a boxed Boolean that verifyPurchase unboxes; every path returns TRUE or FALSE or
     * throws, never null.
     */
    private static Boolean verifySignature(PublicKey publicKey, String signedData, String encodedSignature){

        byte[] signature;

        try {
            // A signature that is not valid Base64 makes Android's decoder throw
            // IllegalArgumentException, reported here as false.
            signature = Base64.decode(encodedSignature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w("IABUtil/Security", "Base64 decoding failed.");
            return Boolean.FALSE;
        }
        try {
            Signature sigPublicKey = Signature.getInstance("SHA1withRSA");
            sigPublicKey.initVerify(publicKey);
            // getBytes() encodes with the platform default charset; verification passes only if
            // these bytes equal the ones that were signed.
            sigPublicKey.update(signedData.getBytes());

            if (!sigPublicKey.verify(signature)) {
                Log.w("IABUtil/Security", "Signature verification failed...");
                return Boolean.FALSE;
            }
            return Boolean.TRUE;

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.e("IABUtil/Security", "Invalid key specification.");
            return Boolean.FALSE;
        } catch (SignatureException e) {
            Log.e("IABUtil/Security", "Signature exception.");
            return Boolean.FALSE;
        }

    }

    /**
     * Returns true only when the key decodes and the signature verifies over signedData.
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        // A null or empty payload or signature fails before any key work is done.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArRNS8laPsMrDF/D68SH6Cg9dFQfWLG4dxqevk5roOAo6zpNuOgiZdygCHZBRY//OU1e0m8JyfAUcznHDkSNovmQyTv/RtcDVqI5NEMces7I+6y8kfTCUOtmisWra/MkjCpi3rvTbi0SHi9J+BgOv0O2SeFoQYj/u1iYQxprz6lbhBjjvlo5XNpFojYqkJbsfRYqeqSjOE77U2mpn5p9h4G531eLde6gfU+0lrp3sulAe2DT98VxZTadXtM8Isuqh97VNoZT3VfE2ik+DUd/Q0cDLMOcwf18l8XEQUGT7/GRBxikyonEKEEw+v6SEipR6fkhgLo4CAabfRLntdZt6xwIDAQAB") || TextUtils.isEmpty(signature)) {
            Log.w("IABUtil/Security", "Purchase verification failed: missing data.");
            return false;
        }

        try {
            PublicKey key = decodePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArRNS8laPsMrDF/D68SH6Cg9dFQfWLG4dxqevk5roOAo6zpNuOgiZdygCHZBRY//OU1e0m8JyfAUcznHDkSNovmQyTv/RtcDVqI5NEMces7I+6y8kfTCUOtmisWra/MkjCpi3rvTbi0SHi9J+BgOv0O2SeFoQYj/u1iYQxprz6lbhBjjvlo5XNpFojYqkJbsfRYqeqSjOE77U2mpn5p9h4G531eLde6gfU+0lrp3sulAe2DT98VxZTadXtM8Isuqh97VNoZT3VfE2ik+DUd/Q0cDLMOcwf18l8XEQUGT7/GRBxikyonEKEEw+v6SEipR6fkhgLo4CAabfRLntdZt6xwIDAQAB");
            return verifySignature(key, signedData, signature);
        } catch (IOException e) {
            Log.e("IABUtil/Security", "Error generating PublicKey from encoded key: " + e.getMessage());
            return false;
        }
    }
}
