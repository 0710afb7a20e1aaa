/*
 * Drives the launcher activity's in-app purchase calls against the in-memory
 * PlayStoreBillingService and a local HTTP server, and reads each outcome from the Unity messages
 * that TestDevice collects. initStore binds the billing service to the store's bind intent and
 * makes two RSA key pairs: storeKey signs purchases and its public key goes to the activity, while
 * serverKey's private exponent and modulus let the activity open the server's answer. It then
 * waits for the setup success message. buyGem starts a purchase and hands the store's result back
 * through onActivityResult. serverAnswer is read on every request, so a test can change it between
 * calls.
 */
package com.cyralix.iap.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;
import com.cyralix.spacewalk.TestDevice;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleIapStartActivityTest {
    /**
     * Its purchaseToken is the key that the consume test uses in store.owned.
     */
    private static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"token-1\"}";
    private GoogleIapStartActivity activity;
    /**
     * getPurchases lists this service's owned map, and consumePurchase removes entries from it.
     */
    private PlayStoreBillingService store = new PlayStoreBillingService();
    private KeyPair storeKey;
    /**
     * Only the private exponent and modulus reach the activity; serverAnswers uses the matching
     * public exponent.
     */
    private RSAPrivateCrtKey serverKey;
    private HttpServer server;
    /**
     * The default answer reports failure, so no purchase is verified until a test sets a digest.
     */
    private String serverAnswer = "{\"success\":false,\"finish\":false,\"message\":\"\"}";

    @Before
    public void initStore() throws Exception {
        // start clears both database helpers and binds real services before it builds and sets up
        // the activity.
        activity = TestDevice.start().get();
        // Robolectric answers a bind to this action and package with `store`, so the activity's
        // billing connection gets the in-memory service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        storeKey = generator.generateKeyPair();
        // Only the second pair's private key is kept; as an RSAPrivateCrtKey it also carries the
        // public exponent that serverAnswers needs.
        serverKey = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        // The request list is thrown away; the lambda reads serverAnswer when each request
        // arrives, not once at start.
        server = TestDevice.server(() -> serverAnswer, new java.util.ArrayList<String>());
        // The public key goes as unwrapped base64 of its encoded form, and the exponent and
        // modulus as decimal strings.
        activity.initStore(Base64.encodeToString(storeKey.getPublic().getEncoded(), Base64.NO_WRAP),
                serverKey.getPrivateExponent().toString(), serverKey.getModulus().toString(),
                TestDevice.url(server, "/iap"), "Iap");
        // Setup must have reported success before any test makes a call, or that call would run
        // against an unready store.
        assertTrue(TestDevice.awaitUnity("InAppInitSuccess", 1).startsWith("Helper startSetup Success"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Gives an unwrapped base64 SHA1withRSA signature over the UTF-8 bytes, the form that the buy
     * result and store.owned carry.
     */
    private static String sign(KeyPair key, String data) throws Exception {
        java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /** The server's answer: the MD5 digest of the text, encrypted so that the app's d and n decrypt it. */
    private String serverAnswers(String text) throws Exception {
        // Signum 1 reads the 16-byte digest as a non-negative number below the 1024-bit modulus,
        // so digest^e mod n raised to d mod n gives the digest back.
        BigInteger digest = new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes()));
        return "{\"success\":true,\"finish\":true,\"message\":\""
                + digest.modPow(serverKey.getPublicExponent(), serverKey.getModulus()).toString(16) + "\"}";
    }

    private void buyGem(int resultCode, String signature) {
        activity.startIAPPurchase("gem");
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("gem", buy.getStringExtra("sku"));
        // The result is delivered directly because no purchase screen runs; a null signature is
        // allowed, as the cancel test shows.
        activity.onActivityResult(1001, resultCode, new Intent().putExtra("INAPP_PURCHASE_DATA", GEM)
                .putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Test
    public void inventoryAnswersTheItemsDetails() throws Exception {
        // The test expects three items with remove_ads at index 2, so "gem, coins" counts as two
        // ids and the second list's ids come after them.
        activity.startIAPInventory("gem, coins", "remove_ads");
        JSONArray items = new JSONArray(TestDevice.awaitUnity("InAppInventorySuccess", 1));
        assertEquals(3, items.length());
        assertEquals("remove_ads", items.getJSONObject(2).getString("productId"));
    }

    @Test
    public void canceledPurchaseFails() throws Exception {
        // No signature is sent; the failure text must carry response code 1.
        buyGem(Activity.RESULT_CANCELED, null);
        assertTrue(TestDevice.awaitUnity("InAppPurchaseFail", 1).contains("(response: 1)"));
    }

    @Test
    public void purchaseSignedByAnotherKeyIsRefused() throws Exception {
        // A fresh key signs GEM, so the check against storeKey's public key fails with no server
        // answer in play.
        buyGem(Activity.RESULT_OK, sign(KeyPairGenerator.getInstance("RSA").generateKeyPair(), GEM));
        assertTrue(TestDevice.awaitUnity("InAppPurchaseFail", 1).contains("Signature verification failed"));
    }

    @Test
    public void signedPurchaseIsVerifiedByTheServer() throws Exception {
        String signature = sign(storeKey, GEM);
        // The answer is set before buying because the verification request reads serverAnswer when
        // it arrives.
        serverAnswer = serverAnswers(signature);
        buyGem(Activity.RESULT_OK, signature);
        // The success message's text is the purchase JSON itself.
        assertEquals(GEM, TestDevice.awaitUnity("InAppPurchaseSuccess", 1));

        // The server now sends the digest of other text, so re-verifying the same purchase must
        // fail with "string not match".
        serverAnswer = serverAnswers("another signature");
        // quote escapes GEM's inner quotes so that originalJson is a JSON string inside the outer
        // object.
        activity.verifyPurchase("{\"originalJson\":" + org.json.JSONObject.quote(GEM) + ",\"signature\":\"" + signature + "\"}");
        assertTrue(TestDevice.awaitUnity("InAppPurchaseFail", 1).contains("string not match"));
    }

    @Test
    public void onlyOwnedSignedPurchasesAreConsumed() throws Exception {
        store.owned.put("token-1", new String[] {GEM, sign(KeyPairGenerator.getInstance("RSA").generateKeyPair(), GEM)});
        activity.startIAPConsume("gem");
        // A purchase signed by a foreign key is not consumed, and the failure mentions "empty".
        assertTrue(TestDevice.awaitUnity("InAppConsumeFail", 1).contains("empty"));
        // The same token replaces the entry, now signed by storeKey.
        store.owned.put("token-1", new String[] {GEM, sign(storeKey, GEM)});
        activity.startIAPConsume("gem");
        // Each consumed id is followed by ", ", so the single id gives "gem, ".
        assertEquals("gem, ", TestDevice.awaitUnity("InAppConsumeSuccess", 1));
        // The empty map shows consumePurchase reached the store and removed token-1.
        assertTrue(store.owned.isEmpty());
    }
}
