/*
 * Drives BillingManager's AN_ calls under Robolectric and checks the UnitySendMessage lines that
 * GameHost collects. Each test makes a fresh RSA key pair and passes the public half to AN_Connect
 * as the app's key. BillingClient.payWith picks the private key that completed flows are signed
 * with, or null for flows that are never paid. connect drops both singletons so that each
 * AN_Connect builds a new client, as a new game start would. Each message is M plus a method name,
 * then pipe-separated fields with the result code first.
 */
package com.android.zhuansan.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.rallalia.lazarus.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private static final String M = "ZST_PurchaseManager.";
    private KeyPair storeKeys;
    private String publicKey;

    @Before
    public void setUp() throws Exception {
        GameHost.start();
        // With null, no flow is paid, as unpaidStoreCancelsEveryFlowAndOwnsNothing expects; tests
        // that pay call payWith again before connect.
        BillingClient.payWith(null);
        storeKeys = newKeys();
        publicKey = Base64.getEncoder().encodeToString(storeKeys.getPublic().getEncoded());
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** AN_Connect as a fresh game start: the singletons are dropped first. */
    private List<String> connect(String inapps, String key) {
        // Both must be cleared, because BillingDataSource.getInstance would otherwise return the
        // old client with its old lists and key.
        ReflectionHelpers.setStaticField(BillingManager.class, "_instance", null);
        ReflectionHelpers.setStaticField(BillingDataSource.class, "sInstance", null);
        BillingManager.AN_Connect(inapps, "vip_monthly,vip_yearly", "gems_100", key);
        return GameHost.messages();
    }

    @Test
    public void connectListsAskedProductsOfEachTypeAndNoPurchases() {
        ReflectionHelpers.setStaticField(BillingDataSource.class, "sInstance", null);
        // The leading comma yields an empty name, which products() drops. not_sold gets no
        // details, so 14 fields come back: 7 for gems_100 and 7 for vip_monthly.
        BillingManager.AN_Connect(",gems_100,not_sold", "vip_monthly", "", publicKey);
        List<String> messages = GameHost.messages();

        // The three messages are setup, details, and an owned list that is empty.
        assertEquals(3, messages.size());
        assertTrue(messages.get(0).startsWith(M + "OnBillingSetupFinishedCallback: 0|"));
        String[] details = messages.get(1).substring((M + "OnProductDetailsReceive: ").length()).split("\\|");
        assertEquals(14, details.length);
        assertEquals("gems_100|$0.99|100 Gems|A pouch of 100 gems|990000|USD", String.join("|", List.of(details).subList(0, 6)));
        assertEquals("vip_monthly", details[7]);
        assertEquals(M + "OnPurchasesReceive: ", messages.get(2));
    }

    @Test
    public void unpaidStoreCancelsEveryFlowAndOwnsNothing() {
        // With nothing paid, both flows end with 1, not_sold has no details and gets 4, and
        // consuming the unowned gems_100 gets 8.
        connect("gems_100", publicKey);
        BillingManager.AN_Purchase("gems_100", "player-7");
        BillingManager.AN_Subscribe("vip_monthly", "player-7", "");
        BillingManager.AN_Purchase("not_sold", "player-7");
        BillingManager.AN_Consume("gems_100");

        List<String> messages = GameHost.messages();
        assertTrue(messages.get(0).startsWith(M + "OnPurchaseFailCallback: 1|"));
        assertTrue(messages.get(1).startsWith(M + "OnPurchaseFailCallback: 1|"));
        assertTrue(messages.get(2).startsWith(M + "OnPurchaseFailCallback: 4|"));
        assertTrue(messages.get(3).startsWith(M + "OnConsumeFinishedCallBack: 8|"));
        assertTrue(BillingManager.AN_IsFeatureSupported("subscriptions"));
        assertFalse(BillingManager.AN_IsFeatureSupported("inAppMessaging"));
    }

    @Test
    public void verifiedPurchaseIsOwnedAndAutoConsumeSkusAreConsumedAtOnce() {
        BillingClient.payWith(storeKeys.getPrivate());
        // gems_100 is on connect's auto-consume list and starter_pack is not.
        connect("gems_100,starter_pack", publicKey);

        BillingManager.AN_Purchase("gems_100", "player-7");
        List<String> messages = GameHost.messages();
        String[] bought = messages.get(0).split("\\|");
        assertEquals(M + "OnProductPurchasedCallback: 0", bought[0]);
        // Fields 2 to 4 are the SKU, the package name and the payload given to AN_Purchase.
        assertEquals("gems_100|com.rallalia.lazarus|player-7", String.join("|", bought[2], bought[3], bought[4]));
        assertTrue(messages.get(1).startsWith(M + "OnConsumeFinishedCallBack: 0||gems_100|"));
        assertEquals(2, messages.size());

        BillingManager.AN_Purchase("starter_pack", "player-7");
        // starter_pack is not auto-consumed, so only the purchased message arrives.
        assertEquals(1, GameHost.messages().size());
        List<String> restart = connect("gems_100,starter_pack", publicKey);
        // After a restart the owned query lists starter_pack; gems_100 was consumed and is absent.
        assertTrue(restart.get(2).startsWith(M + "OnPurchasesReceive: [starter_pack]|com.rallalia.lazarus|player-7|"));

        BillingManager.AN_Consume("starter_pack");
        // The first consume removes starter_pack from the owned map, so the second finds nothing
        // and gets 8.
        BillingManager.AN_Consume("starter_pack");
        messages = GameHost.messages();
        assertTrue(messages.get(0).startsWith(M + "OnConsumeFinishedCallBack: 0||starter_pack|"));
        assertTrue(messages.get(1).startsWith(M + "OnConsumeFinishedCallBack: 8|"));
    }

    @Test
    public void purchaseThatFailsTheSignatureCheckIsNotOwned() throws Exception {
        // Signed with a key other than the app's, so the purchase fails with -1003. The reconnect
        // below shows the owned query rejects it too.
        BillingClient.payWith(newKeys().getPrivate());
        connect("starter_pack", publicKey);
        BillingManager.AN_Purchase("starter_pack", "player-7");
        assertEquals(M + "OnPurchaseFailCallback: -1003|Signature verification failed", GameHost.messages().get(0));
        assertEquals(M + "OnPurchasesReceive: ", connect("starter_pack", publicKey).get(2));

        BillingClient.payWith(storeKeys.getPrivate());
        // With no key given, even a purchase signed with the matching private key fails the check.
        connect("starter_pack", "");
        BillingManager.AN_Purchase("starter_pack", "player-7");
        assertTrue(GameHost.messages().get(0).startsWith(M + "OnPurchaseFailCallback: -1003|"));
    }

    @Test
    public void subscribingFromAnOldSkuReplacesIt() {
        BillingClient.payWith(storeKeys.getPrivate());
        connect("", publicKey);
        BillingManager.AN_Subscribe("vip_monthly", "player-7", "");
        // vip_monthly is owned from the line above, so the new subscription replaces it and a
        // reconnect lists only vip_yearly.
        BillingManager.AN_Subscribe("vip_yearly", "player-7", "vip_monthly");
        List<String> messages = GameHost.messages();
        assertTrue(messages.get(0).startsWith(M + "OnProductPurchasedCallback: 0||vip_monthly|"));
        assertTrue(messages.get(1).startsWith(M + "OnProductPurchasedCallback: 0||vip_yearly|"));

        String owned = connect("", publicKey).get(2);
        assertTrue(owned.startsWith(M + "OnPurchasesReceive: [vip_yearly]|"));
        assertFalse(owned.contains("vip_monthly"));
    }
}
