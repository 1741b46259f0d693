/*
 * Drives the enrolment fragment in AppSettingsHolderActivity through its visible texts and
 * buttons. A wrong code is refused with a toast, the right code enrols and shows the status rows,
 * and a confirmed unenrol sends one DELETE and returns the screen to Not Enrolled. Last, it
 * recreates the fragment's view and checks that the number of receivers for
 * NOTIFICATION_REG_FINISHED is unchanged.
 */
package com.tormetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tormetia.appregistration.AppRegistration;
import com.tormetia.asm.views.AppSettingsHolderActivity;
import com.tormetia.example.ExampleHost;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.standin.ManagementServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J26: the enrolment screen enrols with a typed code (a wrong one is refused), shows the status
 * rows, and unenrols after its confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentScreenTest {

    /**
     * Types the code into the first EditText and presses Submit. It then settles and advances the
     * main looper 500 ms, so UI updates posted with a delay land before the caller's checks.
     */
    private static void submit(View screen, String code) {
        Views.all(screen, EditText.class).get(0).setText(code);
        Views.withText(screen, Button.class, "Submit").performClick();
        // Checked right after the click, before settling, while enrolment is still pending.
        assertTrue("progress shows", Views.texts(screen).contains("Enrolling"));
        ExampleHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void enrolRefuseShowStatusAndUnenrol() throws Exception {
        ManagementServer server = ExampleHost.startServer();
        Application app = ExampleHost.prepareHost(server.url());
        // Created without enrolling, so the screen starts at Not Enrolled.
        MokiManage manage = MokiManage.sharedInstance(ExampleHost.API_KEY, ExampleHost.TENANT_APP_ID, app, true, true, true);
        AppSettingsHolderActivity holder = Robolectric.buildActivity(AppSettingsHolderActivity.class,
                new Intent(app, AppSettingsHolderActivity.class).putExtra("enrollment", true)).setup().get();
        View screen = holder.getWindow().getDecorView();
        assertTrue(Views.texts(screen).contains("Not Enrolled"));

        submit(screen, "NOT-A-CODE");
        assertEquals("Enrollment failed: Bad Code", ShadowToast.getTextOfLatestToast());
        // The refused code leaves the device unregistered, so the next submit starts from the same
        // state.
        assertFalse(manage.isRegistered());

        submit(screen, ExampleHost.CODE);
        assertTrue(manage.isRegistered());
        // containsAll checks the row labels and their values together, including the code just
        // typed.
        assertTrue(Views.texts(screen).containsAll(java.util.Arrays.asList("Enrolled", "Support ID", "Enrollment Code",
                ExampleHost.CODE, "Enrolled With", "acme")));

        Views.withText(screen, Button.class, "Unenroll this Device").performClick();
        // The first button only opens a confirmation, and nothing is sent until Unenroll is
        // pressed.
        assertTrue(Views.texts(screen).contains("Unenroll Device?"));
        Views.withText(screen, Button.class, "Unenroll").performClick();
        ExampleHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(manage.isRegistered());
        assertTrue(Views.texts(screen).contains("Not Enrolled"));
        // Exactly one DELETE shows the confirmation sent a single unenrol request.
        assertEquals(1, ServerLog.requests(server, "DELETE", "/appregistration").size());

        // The screen's view made again listens once, as before.
        Fragment enrolment = holder.getFragmentManager().findFragmentById(
                holder.getResources().getIdentifier("details", "id", holder.getPackageName()));
        Intent finished = new Intent(AppRegistration.NOTIFICATION_REG_FINISHED);
        // The count is taken before detach and attach. An equal count afterwards shows the remade
        // view did not register a second receiver.
        int listening = shadowOf(app).getReceiversForIntent(finished).size();
        holder.getFragmentManager().beginTransaction().detach(enrolment).commitNow();
        holder.getFragmentManager().beginTransaction().attach(enrolment).commitNow();
        assertEquals(listening, shadowOf(app).getReceiversForIntent(finished).size());
        server.stop();
    }
}
