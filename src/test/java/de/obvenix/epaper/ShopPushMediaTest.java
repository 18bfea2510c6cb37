/*
 * Covers the subscription shop, push messages and the start page's video and gallery rows, without
 * extending AppTest. Before each test the device id is fixed and a fresh local server is started.
 * After each test that server is stopped and the three media URLs in AppConfig are cleared, since
 * they are static and would carry over. The shop test starts MainActivity itself and hands a
 * purchase straight to the shop's billing callback. The push test drives the messaging service
 * directly, and the media test sets the URLs before starting the activity.
 */
package de.obvenix.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.messaging.RemoteMessage;

import de.obvenix.epaper.FirebaseMessaging.MyFirebaseMessagingService;
import de.obvenix.epaper.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.util.List;

@RunWith(EpaperTestRunner.class)
public class ShopPushMediaTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, LoginTest.DEVICE);
        // Each test gets its own server, which stop() shuts down.
        server = StandInServer.start();
    }

    @After
    public void stop() {
        server.stop();
        // The chained assignment empties all three static URLs, which would otherwise reach the
        // next test.
        AppConfig.videoUrl = AppConfig.galleryUrl = AppConfig.galleryContentUrl = "";
    }

    @Test
    public void shopAnswersUnpaidAndAPurchaseHandedInDisablesItsButtonsButUnlocksNothing() throws Exception {
        MainActivity main = Ui.startMain();
        Ui.menu(main, "Abo-Shop");
        aboShop shop = Ui.waitFor("the shop", () -> Ui.content(main) instanceof aboShop ? (aboShop) Ui.content(main) : null);
        main.findViewById(R.id.einenmonat_btn).performClick();
        Ui.idle(200);
        // With no store connection, the click buys nothing and the button stays enabled.
        assertTrue("no store: nothing bought", main.findViewById(R.id.einenmonat_btn).isEnabled());

        // A purchase built from JSON with purchaseState 0 and a token, together with an arbitrary
        // signature string.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"1monatabo\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "signature");
        // Calls the billing callback directly with response code OK and that one purchase.
        shop.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(purchase));
        assertEquals("Der Kauf des Abos war erfolgreich!", ShadowToast.getTextOfLatestToast());
        // A purchase that was handed in disables both subscription buttons.
        assertFalse(main.findViewById(R.id.einenmonat_btn).isEnabled());
        assertFalse(main.findViewById(R.id.einjahr_btn).isEnabled());

        // the paid issue still goes by the app's own rules: without a subscription it is offered
        Ui.menu(main, "Startseite");
        // Card 1 is the paid issue. Tapping it shows the subscription offer, and the start page
        // stays the content.
        Ui.issueCard(main, 1).getView().performClick();
        Ui.waitFor("the subscription offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Ui.content(main) instanceof StartPage);
    }

    @Test
    public void newTokenIsRegisteredAndAMessageBecomesANotificationUnlessSwitchedOff() {
        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The token arrives as the new-token intent, and the wait polls until the server has
        // recorded it for this device.
        push.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1"));
        Ui.waitFor("the registration", () -> "fcm-token-1".equals(server.pushDevices.get(LoginTest.DEVICE)));

        // The message carries markup in "message" and plain HTML in "messageHtml".
        push.onMessageReceived(new RemoteMessage.Builder("push").addData("message", "Die <b>neue Ausgabe</b> ist da")
                .addData("messageHtml", "<p>Die neue Ausgabe ist da</p>").build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 0.
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("ePaper", shadowOf(shown).getContentTitle().toString());
        // The tags are stripped for the shown text: "Die <b>neue Ausgabe</b> ist da" becomes "Die
        // neue Ausgabe ist da".
        assertEquals("Die neue Ausgabe ist da", shadowOf(shown).getContentText().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens SplashScreen.
        assertEquals(SplashScreen.class.getName(), opens.getComponent().getClassName());
        // The HTML version is kept in "pushmessage" in the preferences.
        assertEquals("<p>Die neue Ausgabe ist da</p>", app.getSharedPreferences("appconfig", 0).getString("pushmessage", ""));

        // cancelAll() clears id 0 first, so the null check depends only on the second message.
        manager.cancelAll();
        // With "pushenabled" set to false, a new message shows no notification.
        app.getSharedPreferences("appconfig", 0).edit().putBoolean("pushenabled", false).apply();
        push.onMessageReceived(new RemoteMessage.Builder("push").addData("message", "Noch eine").build());
        assertNull(shadowOf(manager).getNotification(0));
    }

    @Test
    public void videoAndGalleryRowsOpenTheVideoAndTheGalleryPager() {
        // The URLs are set before startMain so that the start page has them when it loads.
        AppConfig.videoUrl = "http://epaper.hosting.example/dev_app/app/getVideos.php";
        AppConfig.galleryUrl = "http://epaper.hosting.example/dev_app/app/getGalleries.php";
        AppConfig.galleryContentUrl = "http://epaper.hosting.example/dev_app/app/getGalleryContent.php";
        MainActivity main = Ui.startMain();
        Ui.waitFor("the start page", () -> main.findViewById(R.id.ausgabenswitcher));
        RecyclerView rows = main.findViewById(R.id.recyclerViewStart);

        // Scrolls the start list until that row exists, since a RecyclerView only creates rows
        // that are in view.
        RecyclerView videos = Ui.scrollTo(rows, R.id.video_recycler);
        Ui.waitFor("the videos", () -> videos.getAdapter() != null && videos.getChildCount() == 2);
        assertEquals("Stadtlauf 2026: die schnellsten Runden", ((TextView) videos.getChildAt(0).findViewById(R.id.yt_name)).getText().toString());
        videos.getChildAt(0).performClick();
        // A tap on a video starts an intent whose data is a vnd.youtube: URI carrying the video's
        // id.
        assertEquals("vnd.youtube:a1B2c3D4e5F", shadowOf(main).getNextStartedActivity().getDataString());

        RecyclerView galleries = Ui.scrollTo(rows, R.id.gallery_recycler);
        Ui.waitFor("the galleries", () -> galleries.getAdapter() != null && galleries.getChildCount() == 1);
        galleries.getChildAt(0).performClick();
        // on mobile data (the host's network) the gallery asks first
        android.app.AlertDialog ask = Ui.waitFor("the question", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                ? (android.app.AlertDialog) ShadowDialog.getLatestDialog() : null);
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the gallery screen is the content and its pager has an adapter.
        ViewPager pictures = Ui.waitFor("the gallery", () -> {
            ViewPager p = main.findViewById(R.id.gallerypager);
            return Ui.content(main) instanceof gallerie_ScreenSlider && p != null && p.getAdapter() != null ? p : null;
        });
        assertEquals(3, pictures.getAdapter().getCount());
        pictures.setCurrentItem(1);
        Ui.idle(10);
        // After setCurrentItem, instantiateItem returns the fragment the FragmentStatePagerAdapter
        // already created for position 1, so its view is already there.
        TextView caption = ((gallerie_picture_detail) ((FragmentStatePagerAdapter) pictures.getAdapter()).instantiateItem(pictures, 1))
                .getView().findViewById(R.id.textview_pic_caption);
        // Position 1 shows as picture 2 of 3, after the photo credit.
        assertEquals("Foto: Anna Weber / Bild 2 von 3", caption.getText().toString());

        // left before the pictures come: they arrive at a closed screen and are dropped
        main.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView again = Ui.scrollTo(main.findViewById(R.id.recyclerViewStart), R.id.gallery_recycler);
        Ui.waitFor("the galleries", () -> again.getChildCount() == 1);
        again.getChildAt(0).performClick();
        Ui.idle(10);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        main.getSupportFragmentManager().popBackStack(); // after the tap, before the answer
        // A hundred idle rounds give any pending answer time to arrive after the screen is gone.
        for (int i = 0; i < 100; i++) Ui.idle(10);
        // The late answer leaves the start page in place.
        assertTrue(Ui.content(main) instanceof StartPage);
    }
}
