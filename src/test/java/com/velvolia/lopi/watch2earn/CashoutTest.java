package com.velvolia.lopi.watch2earn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS reaches the stand-in; Conscrypt's EC parameters break it
public class CashoutTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path accounts = Files.createTempFile("accounts", ".txt");
        Files.writeString(accounts, "rich 12500 300 friend\npoor 2000 500\npayme 9500 600\npaynepal 11000 0\n");
        // Port 0 lets the system choose a free proxy port, which port() reads back.
        backend = new Backend(0, accounts);
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.sslContext().getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + backend.port());
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.stop();
    }

    /**
     * Polls every 20 ms for up to 10 s. Idling the main looper runs callbacks that Robolectric's
     * paused looper would otherwise hold back. The final assert makes a timeout fail instead of
     * pass.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no reply from the backend stand-in", done.getAsBoolean());
    }

    // Sets the device's ANDROID_ID, starts the screen and waits until getdata.php's reply is shown.
    private static <T extends Activity> T open(Class<T> screen, Intent intent, String androidId) throws InterruptedException {
        // The accounts file's first column holds these ids, so the id chosen here decides which
        // account's figures the screen shows.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // dollartotal1 is filled only after a reply arrives; the last test shows it stays empty
        // when none does.
        await(() -> text(activity, R.id.dollartotal1).length() > 0);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(Activity activity, int id) {
        // Holds only for a plain ColorDrawable background; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private static String pressAndReadDialog(Activity activity) throws InterruptedException {
        // The earlier dialog is kept so that the wait ends only on a new instance, not on a dialog
        // from a previous press.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.button2).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launcherOpensCashoutWithItsLayoutAndMenu() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velvolia.lopi.watch2earn");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.findViewById(R.id.button1).performClick();
        // Robolectric records the started intent instead of launching it; the test then opens that
        // intent itself.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(cashout.class.getName(), started.getComponent().getClassName());

        cashout screen = open(cashout.class, started, "rich");
        assertEquals("Cashout", text(screen, R.id.button2));
        assertEquals("Nepal cashout", text(screen, R.id.casnep));
        Menu menu = new RoboMenu(screen);
        assertTrue(screen.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void pointsScreenShowsDollarsAndTurnsGreenAtTenDollars() throws Exception {
        cashout rich = open(cashout.class, null, "rich");
        assertEquals("12500Points", text(rich, R.id.credit1));
        // 12500 points become $12.5000, 300 refer points $0.3000 and the total $12.8000, shown
        // green; poor's $2.5000 is shown red.
        assertEquals("$ 12.5000", text(rich, R.id.dollar1));
        assertEquals("300 Refer points", text(rich, R.id.creditref1));
        assertEquals("     $ 0.3000", text(rich, R.id.dollarref1));
        assertEquals("$ 12.8000", text(rich, R.id.dollartotal1));
        assertEquals(0xFF00FF00, background(rich, R.id.casto));

        cashout poor = open(cashout.class, null, "poor");
        assertEquals("$ 2.5000", text(poor, R.id.dollartotal1));
        assertEquals(0xFFFF0000, background(poor, R.id.casto));
    }

    @Test
    public void cashoutRequestShowsTheAnswerAndYesGoesToTheMainPage() throws Exception {
        cashout screen = open(cashout.class, null, "payme");
        assertEquals("Cashout refused: email is empty !! Go to mainpage ", pressAndReadDialog(screen));

        ((TextView) screen.findViewById(R.id.email)).setText("me@mail.example");
        // payme's 9500 + 600 = 10100 points make $10.1000, at or above the minimum, so it is
        // accepted and payme's points are zeroed.
        assertEquals("Cashout of $10.1000 to me@mail.example accepted !! Go to mainpage ", pressAndReadDialog(screen));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the Yes click, which starts MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void casnepOpensNepalCashoutWithTheSameFigures() throws Exception {
        cashout screen = open(cashout.class, null, "poor");
        screen.findViewById(R.id.casnep).performClick();
        Nepalcashout nepal = open(Nepalcashout.class, shadowOf(screen).getNextStartedActivity(), "poor");
        // The figures match cashout's, but the wording differs: lower-case "points" and no leading
        // spaces before the refer dollars.
        assertEquals("2000points", text(nepal, R.id.credit1));
        assertEquals("$ 2.0000", text(nepal, R.id.dollar1));
        assertEquals("500 refer points", text(nepal, R.id.creditref1));
        assertEquals("$ 0.5000", text(nepal, R.id.dollarref1));
        assertEquals("$ 2.5000", text(nepal, R.id.dollartotal1));
        assertEquals(0xFFFF0000, background(nepal, R.id.andro));
        assertEquals("phone number", ((TextView) nepal.findViewById(R.id.numbern)).getHint().toString());
        assertEquals("Cashout", text(nepal, R.id.button2));
    }

    @Test
    public void nepalCashoutSendsEmailNameAndPhone() throws Exception {
        Nepalcashout nepal = open(Nepalcashout.class, null, "paynepal");
        ((TextView) nepal.findViewById(R.id.emailn)).setText("ram@mail.example");
        ((TextView) nepal.findViewById(R.id.namen)).setText("Ram");
        ((TextView) nepal.findViewById(R.id.numbern)).setText("9800000000");
        assertEquals("Cashout of $11.0000 to ram@mail.example, Ram, 9800000000 accepted !! Go to mainpage ",
                pressAndReadDialog(nepal));
    }

    @Test
    public void unreachableBackendLeavesTheScreenBlankWithoutCrashing() throws Exception {
        int closed;
        // Binds a free port and closes it at once, so connections to that port are normally
        // refused and the tunnel cannot be reached.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("https.proxyPort", "" + closed);
        try {
            cashout screen = Robolectric.buildActivity(cashout.class).setup().get();
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            screen.findViewById(R.id.button2).performClick();
            await(() -> screen.findViewById(R.id.button2).isEnabled());
            assertEquals("", text(screen, R.id.dollartotal1));
            // A failed request gives an empty JSON object, so no total is filled in and no new
            // dialog appears.
            assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            System.setProperty("https.proxyPort", "" + backend.port());
        }
    }
}
