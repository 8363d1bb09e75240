/*
 * Runs the account screens inside HomeActivity against the server that StubServerRule provides.
 * Before each test, SplashActivity runs first, HomeActivity is built from the intent the splash
 * started, and the account button is tapped until LoginFragment shows. The page helper finds the
 * current screen as the child fragment in R.id.fragmentHolder of AccountFlowFragment. Typing and
 * clicking act on that page, clicks idle the main looper, and dialogMessage reads the latest
 * showing dialog, so tests wait on pages and dialog texts rather than on requests. Outcomes are
 * checked in the UI, in what PrefUtils stored and in what the server's accounts recorded.
 */
package com.jaltatec.wasel.ui.home.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jaltatec.wasel.Await;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.splash.SplashActivity;
import com.jaltatec.wasel.utils.AlarmHelper;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;

/**
 * The account flow from HomeActivity's account button against the stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    /**
     * The rule's server holds the accounts that tests seed, such as a paid-until date, and
     * inspect, such as whether an account exists or how many resends it got.
     */
    @Rule
    public final StubServerRule stub = new StubServerRule();

    private HomeActivity home;

    @Before
    public void openHome() {
        // The app reads the device id through Settings.System, which a device forwards to Secure.
        android.provider.Settings.System.putString(androidContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "device-1");
        // Home is built from the intent the splash actually started rather than a bare one, so
        // whatever that intent carries reaches it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line can still take it.
        Await.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 120_000);
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        home.findViewById(R.id.buttonAccount).performClick();
        Await.until(() -> page() instanceof LoginFragment, 10_000);
    }

    @Test
    public void registerThenLogIn() {
        click(R.id.buttonRegister);
        Await.until(() -> page() instanceof RegisterFragment, 10_000);
        click(R.id.buttonTerms);
        // The terms screen is a dialog fragment found by its tag, and its OK button is pressed
        // before any registration is tried.
        TermsDialogScreen terms = (TermsDialogScreen) home.getSupportFragmentManager().findFragmentByTag(TermsDialogScreen.TAG);
        terms.getDialog().findViewById(R.id.buttonOk).performClick();

        type(R.id.emailField, "paid@example.com");
        type(R.id.passwordField, "secret9");
        click(R.id.buttonRegister);
        String taken = home.getString(R.string.message_user_registration_failed,
                home.getString(R.string.message_duplicate_email));
        Await.until(() -> taken.equals(dialogMessage()), 30_000);
        // dialogMessage reads only the latest dialog while it shows, so closing this one keeps the
        // next wait from matching stale text.
        ShadowDialog.getLatestDialog().dismiss();

        // Only the email changes; the password field still holds secret9 from before.
        type(R.id.emailField, "new@example.com");
        click(R.id.buttonRegister);
        Await.until(() -> home.getString(R.string.message_user_registered_successfully_new).equals(dialogMessage()), 30_000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Pressing the success dialog's positive button leads on to the profile page.
        Await.until(() -> page() instanceof ProfileFragment, 30_000);
        assertTrue(stub.server().accounts().exists("new@example.com"));
        assertEquals("new@example.com", PrefUtils.getUsername(home));
        // A registered and logged-in user stops being the free version.
        assertFalse(PrefUtils.isFreeVersion(home));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        // The right password for this account is secret1, as the profile tests use it.
        logIn("paid@example.com", "wrong1");

        String expected = home.getString(R.string.you_username_or_password_incorrect);
        Await.until(() -> expected.equals(dialogMessage()), 30_000);
        assertTrue(page() instanceof LoginFragment);
        // A refused login leaves the device in the free version.
        assertTrue(PrefUtils.isFreeVersion(home));
    }

    @Test
    public void aResetLinkIsSentForAKnownAddressOnly() {
        sendResetLink("free@example.com");

        // The forgot page is still current after the helper closed its dialog, so a second address
        // can be submitted at once.
        type(R.id.emailField, "nobody@example.com");
        click(R.id.buttonSubmit);
        Await.until(() -> home.getString(R.string.forgot_password_failure).equals(dialogMessage()), 30_000);
    }

    @Test
    public void theProfileShowsThePaidUntilDateFromTheServer() {
        // The date is set on the server before logging in, so the profile reads it from the login
        // or profile response.
        stub.server().accounts().setPaidUntil("paid@example.com", Instant.now().plus(Duration.ofDays(30)));
        logIn("paid@example.com", "secret1");
        Await.until(() -> page() instanceof ProfileFragment && paidText().length() > 0, 30_000);

        Instant paidUntil = stub.server().accounts().paidUntil("paid@example.com");
        // Dividing the parsed millis by 1000 drops the sub-second part; the shown text only has to
        // match the server's instant to the second.
        assertEquals(paidUntil.getEpochSecond(), Utils.getPaidDate(paidText()).getMillis() / 1000);
        // With a date 30 days ahead, the paid line is drawn in colorSecondary.
        assertEquals(ContextCompat.getColor(home, R.color.colorSecondary),
                ((TextView) page().getView().findViewById(R.id.paidView)).getCurrentTextColor());
        assertEquals("paid@example.com", ((TextView) page().getView().findViewById(R.id.emailView)).getText().toString());
    }

    @Test
    public void logOutReturnsToTheFreeVersion() {
        logIn("paid@example.com", "secret1");
        Await.until(() -> page() instanceof ProfileFragment, 30_000);

        click(R.id.buttonLogOut);

        // Logging out also gets new free-user credentials, so the wait includes a free username
        // being stored.
        Await.until(() -> page() instanceof LoginFragment && PrefUtils.getFreeUserUsername(home) != null, 30_000);
        assertTrue(PrefUtils.isFreeVersion(home));
        // Either a null or an empty stored username counts as cleared.
        assertTrue(PrefUtils.getUsername(home) == null || PrefUtils.getUsername(home).isEmpty());
        assertTrue(PrefUtils.getFreeUserUsername(home).startsWith("free-"));
    }

    @Test
    public void theTrialIsGrantedOncePerDevice() {
        logIn("free@example.com", "secret2");
        Await.until(() -> page() instanceof ProfileFragment && visible(R.id.buttonTrial), 30_000);

        click(R.id.buttonTrial);

        Await.until(() -> home.getString(R.string.trial_time_was_successfully_enabled).equals(ShadowToast.getTextOfLatestToast()), 30_000);
        // 3 * 24 * 3600 is 259,200 in int, and multiplying by 1000L makes it 259,200,000 ms in
        // long; the stored end must lie within 60 s of now plus that.
        long threeDays = 3 * 24 * 3600 * 1000L;
        assertTrue(Math.abs(PrefUtils.getFinishTrialDate(home) - System.currentTimeMillis() - threeDays) < 60_000);

        click(R.id.buttonLogOut);
        Await.until(() -> page() instanceof LoginFragment, 30_000);
        // Logging back into the same account on the same device must not offer the trial again.
        logIn("free@example.com", "secret2");
        Await.until(() -> page() instanceof ProfileFragment, 30_000);
        Await.until(() -> true, 3_000);
        assertFalse(visible(R.id.buttonTrial));
    }

    @Test
    public void aResentActivationLinkIsReEnabledByItsAlarm() throws PendingIntent.CanceledException {
        // An account that is not activated shows the resend-activation button on its profile.
        logIn("inactive@example.com", "secret3");
        Await.until(() -> page() instanceof ProfileFragment && visible(R.id.resendButton), 30_000);

        click(R.id.resendButton);

        // The server counting exactly one resend shows that the click sent one request.
        Await.until(() -> stub.server().accounts().resendCount("inactive@example.com") == 1, 30_000);
        View resend = page().getView().findViewById(R.id.resendButton);
        // After sending, the button stays disabled until the alarm below runs.
        assertFalse(resend.isEnabled());
        PendingIntent alarm = null;
        // Every scheduled alarm is scanned for the one whose saved intent has the enable-resend
        // action; if several match, the last one is kept.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(home.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (AlarmHelper.ACTION_ALARM_ENABLE_RESEND_EMAIL.equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                alarm = scheduled.operation;
            }
        }
        assertNotNull(alarm);
        // Sending the PendingIntent fires it at once, without waiting for its trigger time, and
        // idling the looper lets its delivery run before the button is checked.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(resend.isEnabled() && resend.getVisibility() == View.VISIBLE);
    }

    /**
     * Returns null until the account flow is attached, so waits on page() instanceof X stay false
     * rather than throwing.
     */
    private Fragment page() {
        AccountFlowFragment flow = (AccountFlowFragment) home.getSupportFragmentManager().findFragmentByTag(AccountFlowFragment.TAG);
        return flow == null ? null : flow.getChildFragmentManager().findFragmentById(R.id.fragmentHolder);
    }

    private void logIn(String email, String password) {
        type(R.id.emailField, email);
        type(R.id.passwordField, password);
        click(R.id.buttonLogin);
    }

    /** Opens the forgot-password page, has the link sent to that address and closes the result. */
    private void sendResetLink(String email) {
        click(R.id.buttonForgot);
        Await.until(() -> page() instanceof ForgotFragment, 10_000);
        type(R.id.emailField, email);
        click(R.id.buttonSubmit);
        Await.until(() -> home.getString(R.string.forgot_password_sent).equals(dialogMessage()), 30_000);
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * Sets the text directly, with no key events, so nothing runs between characters.
     */
    private void type(int id, String text) {
        ((TextView) page().getView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        // Idling the main looper after the click runs work the click posted, such as fragment
        // transactions.
        page().getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean visible(int id) {
        return page().getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String paidText() {
        return ((TextView) page().getView().findViewById(R.id.paidView)).getText().toString();
    }

    /**
     * Returns null when no dialog has been shown yet, when the latest one is dismissed, or when it
     * has no android.R.id.message view, as custom layouts may not.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static android.content.Context androidContext() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * The plus-sign address goes through registration, logout, a reset link and login; a password
     * containing a space is refused before any request.
     */
    @Test
    public void aPlusSignAddressRegistersAndLogsInWhileAPasswordOfOtherCharactersIsRefused() {
        click(R.id.buttonRegister);
        Await.until(() -> page() instanceof RegisterFragment, 10_000);
        type(R.id.emailField, "new+vpn@example.com");
        type(R.id.passwordField, "secret9");
        click(R.id.buttonRegister);
        Await.until(() -> home.getString(R.string.message_user_registered_successfully_new).equals(dialogMessage()), 30_000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> page() instanceof ProfileFragment, 30_000);
        click(R.id.buttonLogOut);
        Await.until(() -> page() instanceof LoginFragment && PrefUtils.getFreeUserUsername(home) != null, 30_000);
        // The reset helper succeeds, so the server knows the plus-sign address as registered.
        sendResetLink("new+vpn@example.com");
        // buttonLogin here is on the forgot page and leads back to the login page.
        click(R.id.buttonLogin);
        Await.until(() -> page() instanceof LoginFragment, 10_000);

        logIn("new+vpn@example.com", "secret 9");
        // The refusal is checked with no wait, so it must already be showing once the click has
        // idled the looper.
        assertEquals(home.getString(R.string.error_bad_pass_message), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        logIn("new+vpn@example.com", "secret9");
        Await.until(() -> page() instanceof ProfileFragment, 30_000);
        assertEquals("new+vpn@example.com", PrefUtils.getUsername(home));
    }

    @Test
    public void aRebuiltProfileShowsTheResendResultOnce() {
        logIn("inactive@example.com", "secret3");
        Await.until(() -> page() instanceof ProfileFragment && visible(R.id.resendButton), 30_000);
        // The view goes and comes back, as on leaving for the back stack and returning.
        Fragment profile = page();
        // commitNow runs each transaction at once, so the profile's view is destroyed and rebuilt
        // before the resend click.
        profile.getParentFragmentManager().beginTransaction().detach(profile).commitNow();
        profile.getParentFragmentManager().beginTransaction().attach(profile).commitNow();

        click(R.id.resendButton);

        String sent = home.getString(R.string.email_resended_success);
        Await.until(() -> resultDialogs(sent) > 0, 30_000);
        // The wait needs at least one result dialog and the assertion exactly one, so a second
        // dialog for the same result from the rebuilt view would make the count 2.
        assertEquals(1, resultDialogs(sent));
    }

    /**
     * Counts among every dialog shown so far only those still showing with an R.id.text view whose
     * text equals the given one.
     */
    private static long resultDialogs(String text) {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.text) != null
                && text.equals(((TextView) d.findViewById(R.id.text)).getText().toString())).count();
    }
}
