/*
 * Drives the account connect screen against the shared web-service stub. connect() follows the
 * user's path: launcher, settings tab, a long press on a login button, then the connect screen.
 * There the button is enabled only once username and password are both filled in, and a tap signs
 * in, stores the account type, shows the profile and starts the upload service. Other tests cover
 * a sign-in whose profile request is refused and the edit mode of an account that is already
 * logged in.
 */
package se.ixriro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.TestSupport;
import se.ixriro.controllers.settings.SettingsActivity;
import se.ixriro.service.UploadService;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest extends TestSupport {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The stub starts once per test JVM, so every test reaches the same server.
        ServiceFixture.stub();
    }

    private AccountActivity open(boolean edit) {
        Intent intent = new Intent(context, AccountActivity.class);
        if (edit) {
            // The edit extra is set only when asked for, so open(false) leaves it absent rather
            // than false.
            intent.putExtra("edit", true);
        }
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    /** Long-presses a login button on the settings tab, opened from the launcher, and connects there. */
    private void connect(int button, String type) {
        Ixriro ixriro = Robolectric.buildActivity(Ixriro.class).setup().get();
        // The settings tab is found by its view tag; its click starts SettingsActivity, which is
        // then built from that intent.
        ixriro.getWindow().getDecorView().findViewWithTag("settings").performClick();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(ixriro).getNextStartedActivity()).setup();
        assertTrue(settings.get().findViewById(button).performLongClick());
        Intent connectScreen = shadowOf(settings.get()).getNextStartedActivity();
        // Settings is paused while the connect screen is in front and resumed afterwards, so the
        // final checks show that it refreshes the profile when it comes back.
        settings.pause();
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class, connectScreen).setup().get();
        View connect = activity.findViewById(R.id.connectCreateButton);
        assertFalse(connect.isEnabled());
        ((EditText) activity.findViewById(R.id.username)).setText("jane");
        assertFalse(connect.isEnabled());
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        assertTrue(connect.isEnabled());

        connect.performClick();
        // AsyncTask work runs inline, but anything it posts to the main thread waits in the looper
        // until idle() runs it.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AccountRegistry.getCurrent().isLoggedIn());
        assertEquals(type, context.getSharedPreferences("ixriro", 0).getString("account_type", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.accountinfo).getVisibility());
        assertEquals("ixriro.se/jane", ((TextView) activity.findViewById(R.id.accountprofile)).getText().toString());
        assertEquals(UploadService.ACTION_UPLOAD, shadowOf(activity).getNextStartedService().getAction());

        settings.resume();
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.profileDetails).getVisibility());
        assertTrue(((TextView) settings.get().findViewById(R.id.profile_user_id)).getText().toString().endsWith("/jane"));
    }

    @Test
    public void longPressOnALoginButtonConnectsWithUsernameAndPassword() {
        connect(R.id.settings_login_runkeeper, "runkeeper");
        // Clears the stored account between the two connects, so the second one starts logged out.
        AccountRegistry.clearPreferences(context.getSharedPreferences("ixriro", 0).edit());
        connect(R.id.settings_login_dailymile, "dailymile");
    }

    @Test
    public void aLoginWhoseProfileIsRefusedFails() throws Exception {
        // The stub's HttpServer is read from its private server field so that this test can add
        // handlers.
        HttpServer server = ReflectionHelpers.getField(ServiceFixture.stub(), "server");
        for (String[] service : new String[][] { { "runkeeper", "/profile" }, { "dailymile", "/people/me.json" } }) {
            // A 503 with length -1 sends no body; each account type's profile path gets this
            // handler in turn.
            server.createContext(service[1], exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
            try {
                AccountRegistry.selectByType(service[0]);
                AccountActivity activity = open(false);
                ((EditText) activity.findViewById(R.id.username)).setText("jane");
                ((EditText) activity.findViewById(R.id.password)).setText("secret");
                activity.findViewById(R.id.connectCreateButton).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(AccountRegistry.getCurrent().isLoggedIn());
                assertFalse(context.getSharedPreferences("ixriro", 0).contains("account_type"));
                assertNull(shadowOf(activity).getNextStartedService());
            } finally {
                // The stub is shared, so the refusing handler is removed even when an assertion
                // fails, which leaves later tests a working profile path.
                server.removeContext(service[1]);
            }
        }
    }

    @Test
    public void editModeKeepsTheFormOfALoggedInAccount() throws Exception {
        // Signs in at the stub before the screen opens.
        ServiceFixture.loggedIn("runkeeper", "jane");
        AccountActivity edit = open(true);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.accountconnectform).getVisibility());
        // With the edit extra the form stays visible and the account info is hidden, even though
        // the account is logged in; without the extra the form is hidden and the profile shows.
        assertEquals(View.GONE, edit.findViewById(R.id.accountinfo).getVisibility());
        AccountActivity view = open(false);
        assertEquals(View.GONE, view.findViewById(R.id.accountconnectform).getVisibility());
        assertEquals("ixriro.se/jane", ((TextView) view.findViewById(R.id.accountprofile)).getText().toString());
    }
}
