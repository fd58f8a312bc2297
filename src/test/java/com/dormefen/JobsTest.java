/*
 * Drives the app's screens under Robolectric against a local AttendanceServer that reads the CSV
 * files in the stubs folder. The tests cover sign-in and sign-out, the month lists of Register and
 * Memberattendance, a day's punches in Logtransaction, the drawer, the options menu and failing
 * fetches. Each test builds activities with Robolectric, writes the preferences the app reads when
 * it needs a signed-in user, and checks started screens through opens, which pops Robolectric's
 * queue of started intents. Fetches run on AsyncTask threads, so await and show poll while idling
 * the main looper until the result is posted back. The server and Global.serverIP are static and
 * shared, so startServer points the address at the server before every test.
 */
package com.dormefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.AttendanceServer;

// The app's jobs, run through the real screens against the server's stand-in.
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * View ids of one Register list row, in the order row() joins their text.
     */
    private static final int[] ROW = {R.id.date, R.id.locationin, R.id.locationout, R.id.stay, R.id.status};
    /**
     * The same five fields in a Memberattendance row, under that layout's own ids.
     */
    private static final int[] MEMBER_ROW = {R.id.dateEmp, R.id.locationinEmp, R.id.locationoutEmp, R.id.stayEmp, R.id.statusEmp};
    /**
     * Started by the first test that finds it null, and reused after that.
     */
    private static HttpServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port. The data folder is resolved against the
            // working directory, and the server is given the app's own key so its requests are
            // accepted.
            server = AttendanceServer.start(0, Paths.get("stubs"), Global.apikey);
        }
        // Reset before every test because failedFetchesLeaveTheListsEmpty points the static
        // address at a closed port.
        Global.serverIP = "http://localhost:" + server.getAddress().getPort();
    }

    @Test
    public void nobodySignedInOpensLogin() {
        // With no signed-in user stored, Register is expected to send the user to Login.
        assertEquals(Login.class.getName(), opens(Robolectric.buildActivity(Register.class).setup().get()));
    }

    @Test
    public void signInStoresTheUserAndOpensRegister() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // A rejected pair: once onPostExecute runs, the error shows on the password field,
        // validusername reads invalid and no screen is started.
        signInAs(login, "1001", "wrong");
        await(() -> login.password.getError() != null);
        assertEquals("invalid", prefs().getString("validusername", null));
        assertNull(opens(login));

        signInAs(login, "1001", "sunrise7");
        // finish() runs only after the preferences are committed, so isFinishing signals that they
        // can be read.
        await(login::isFinishing);
        assertEquals(Register.class.getName(), opens(login));
        assertEquals("1001", prefs().getString("validusername", null));
        assertEquals("sunrise7", prefs().getString("password", null));
        // A fresh Register is expected to greet the user with the ProfileName stored from the
        // server's emp_name.
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        assertEquals("HI Asha Rao !", register.profilename.getText().toString());
    }

    @Test
    public void myAttendanceShowsTheMonthInTheField() {
        signedIn();
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        assertNull(opens(register));
        Calendar now = Calendar.getInstance();
        // The field defaults to the current month as month-year, with the month one-based and
        // unpadded. For example, Calendar.MONTH 2 gives 3-YYYY.
        assertEquals((now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.YEAR), register.mEdit.getText().toString());
        // The fetch started on open must finish first, or show could mistake its adapter for the
        // one Show installs.
        await(() -> register.list.getAdapter() != null);

        register.mEdit.setText("10-2026");
        show(register.register, register.list);
        assertEquals(2, register.list.getCount());
        // Stay is out minus in, written as h:m:s without padding: 18:04:40 minus 09:02:10 is
        // 9:2:30.
        assertEquals("2026-10-05 09:02:10 18:04:40 9:2:30 Present", row(register.list, 0, ROW));
        assertEquals("2026-10-06 08:55:00 17:30:05 8:35:5 Present", row(register.list, 1, ROW));

        ListAdapter october = register.list.getAdapter();
        register.mEdit.setText("11-2026");
        show(register.register, register.list);
        assertEquals(1, register.list.getCount());
        assertEquals("2026-11-02 09:00:00 17:00:00 8:0:0 Present", row(register.list, 0, ROW));
        // The earlier adapter still has two rows after the next month loads, so each Show is
        // expected to install a new adapter rather than refill the old one.
        assertEquals(2, october.getCount());

        // A month without the dash is expected to give an empty list, still as a new adapter,
        // since show waits for one.
        register.mEdit.setText("112026");
        show(register.register, register.list);
        assertEquals(0, register.list.getCount());
    }

    @Test
    public void monthPickerWritesTheMonthAndShowFetchesIt() {
        signedIn();
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        await(() -> register.list.getAdapter() != null);
        register.mEdit.performClick();
        // Clicking the field is expected to open a DatePickerDialog preset to the current month.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.MONTH), picker.getDatePicker().getMonth());
        // updateDate takes a zero-based month, so 9 selects the tenth month.
        picker.updateDate(2026, 9, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialog's posted click work on the main looper before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Register's picker writes the month with a trailing space, and Show still fetches that
        // month's rows.
        assertEquals("10-2026 ", register.mEdit.getText().toString());
        show(register.register, register.list);
        assertEquals("2026-10-05 09:02:10 18:04:40 9:2:30 Present", row(register.list, 0, ROW));
    }

    @Test
    public void drawerOpensFromHomeAndItsSectionsOpenTheirScreens() {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        // Nobody is signed in here, so this call pops Register's start of Login and leaves the
        // queue for the starts the drawer makes.
        opens(register);
        DrawerLayout drawer = (DrawerLayout) register.findViewById(R.id.drawer_layout);
        ListView sections = (ListView) register.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Expected title and started screen for each position: Home starts nothing, and Attendance
        // starts Register again.
        String[] titles = {"Home", "Details", "Attendance", "Monitoring", "Leave", "Message"};
        Class<?>[] screens = {null, Details.class, Register.class, Monitoring.class, Leave.class, Message.class};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], sections.getItemAtPosition(i));
            // The home press reaches the fragment's drawer toggle, which opens the drawer.
            shadowOf(register).clickMenuItem(android.R.id.home);
            settle(drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            // A tap closes the drawer before calling back, so the drawer is shut once the slide
            // settles.
            sections.performItemClick(null, i, i);
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            assertEquals(screens[i] == null ? null : screens[i].getName(), opens(register));
        }
    }

    @Test
    public void optionsMenuSignsInAndOutOnEveryScreen() {
        // One of each screen that carries the login, logout and settings menu items.
        Activity[] screens = {
                Robolectric.buildActivity(Register.class).setup().get(),
                Robolectric.buildActivity(Memberattendance.class, member()).setup().get(),
                Robolectric.buildActivity(Logtransaction.class, punches()).setup().get()};
        for (Activity screen : screens) {
            // Drains whatever the screen started on open, such as Register's redirect to Login.
            opens(screen);
            shadowOf(screen).clickMenuItem(R.id.login);
            assertEquals(Login.class.getName(), opens(screen));
            shadowOf(screen).clickMenuItem(R.id.logout);
            assertEquals(Logout.class.getName(), opens(screen));
            shadowOf(screen).clickMenuItem(R.id.action_settings);
            // Settings is expected to start nothing.
            assertNull(opens(screen));
        }

        // With a signed-in user stored, Logout is expected to mark validusername invalid, drop the
        // password, start Login and finish itself.
        signedIn();
        Logout logout = Robolectric.buildActivity(Logout.class).setup().get();
        assertEquals("invalid", prefs().getString("validusername", null));
        assertNull(prefs().getString("password", null));
        assertEquals(Login.class.getName(), opens(logout));
        assertTrue(logout.isFinishing());
    }

    @Test
    public void memberAttendanceListsTheMonthAndOpensADaysPunches() {
        ActivityController<Memberattendance> controller = Robolectric.buildActivity(Memberattendance.class, member()).setup();
        // The picker is opened before the activity is recreated. The name, the month fetch and the
        // latest dialog are then checked on the new instance.
        controller.get().findViewById(R.id.imageButton1Emp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Memberattendance screen = controller.recreate().get();
        assertEquals("Ravi Kumar", screen.empname.getText().toString());
        await(() -> screen.list.getAdapter() != null);
        // Kept so that the test can show below that Show installs a different adapter while this
        // one stays empty.
        ListAdapter thisMonth = screen.list.getAdapter();

        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 9, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike Register's picker, this field gets no trailing space.
        assertEquals("10-2026", screen.mEdit.getText().toString());

        show(screen.register, screen.list);
        assertEquals(2, screen.list.getCount());
        assertEquals(0, thisMonth.getCount());
        assertEquals("2026-10-05 10:00:00 16:30:30 6:30:30 Present", row(screen.list, 0, MEMBER_ROW));
        // A day with a single punch shows the same time as in and out, and a stay of 0:0:0.
        assertEquals("2026-10-07 09:30:00 09:30:00 0:0:0 Present", row(screen.list, 1, MEMBER_ROW));

        // The row view is built so the click has a view to pass. The click is expected to start
        // Logtransaction with the day, the emp id and the name.
        View day = screen.list.getAdapter().getView(0, null, screen.list);
        screen.list.performItemClick(day, 0, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Logtransaction.class.getName(), next.getComponent().getClassName());
        assertEquals("2026-10-05", next.getStringExtra("Logdate"));
        assertEquals("1002", next.getStringExtra("Empid"));
        assertEquals("Ravi Kumar", next.getStringExtra("MAttendanceEmpName"));

        // Back from the punches is expected to carry the group id and group name that member()
        // gave Memberattendance.
        Logtransaction punches = Robolectric.buildActivity(Logtransaction.class, next).setup().get();
        punches.onBackPressed();
        Intent back = shadowOf(punches).getNextStartedActivity();
        assertEquals("7", back.getStringExtra("MAttendanceBackGroup"));
        assertEquals("Stores", back.getStringExtra("GroupName"));
    }

    @Test
    public void backFromMemberAttendanceOpensTheGroup() {
        Memberattendance screen = Robolectric.buildActivity(Memberattendance.class, member()).setup().get();
        // Home is expected to start Groupmember with the group id under GroupIdEmpid; Groupmember
        // titles itself from the GroupName extra.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Groupmember.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("GroupIdEmpid"));
        Groupmember group = Robolectric.buildActivity(Groupmember.class, next).setup().get();
        assertEquals("Stores", group.getTitle().toString());
    }

    @Test
    public void logTransactionListsTheDaysPunchesAndGoesBack() {
        Logtransaction screen = Robolectric.buildActivity(Logtransaction.class, punches()).setup().get();
        await(() -> screen.list.getAdapter() != null);
        int[] ids = {R.id.device, R.id.attdate, R.id.atttime, R.id.errorcode};
        // The day's three punches are expected in time order.
        assertEquals(3, screen.list.getCount());
        assertEquals("Gate 1 2026-10-05 09:02:10 0", row(screen.list, 0, ids));
        assertEquals("Canteen 2026-10-05 13:15:00 0", row(screen.list, 1, ids));
        assertEquals("Gate 1 2026-10-05 18:04:40 0", row(screen.list, 2, ids));

        screen.onBackPressed();
        // Back is expected to reopen Memberattendance for the same employee, with the emp id and
        // name under the MAttendance extras.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Memberattendance.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("MAttendanceEmpid"));
        assertEquals("Asha Rao", next.getStringExtra("MAttendanceEmpName"));
    }

    @Test
    public void failedFetchesLeaveTheListsEmpty() throws Exception {
        String apikey = Global.apikey;
        // With a wrong key, the server answers with no info array. The key is restored in finally
        // because Global.apikey is static and every later test needs the right one.
        Global.apikey = "wrong";
        try {
            Memberattendance screen = Robolectric.buildActivity(Memberattendance.class, member()).setup().get();
            screen.mEdit.setText("10-2026");
            // An adapter is still expected, only an empty one, so a failed fetch does not leave
            // the list without an adapter.
            await(() -> screen.list.getAdapter() != null);
            show(screen.register, screen.list);
            assertEquals(0, screen.list.getCount());
        } finally {
            Global.apikey = apikey;
        }
        Memberattendance screen = Robolectric.buildActivity(Memberattendance.class, member()).setup().get();
        // A month without the dash is expected to give an empty list here too.
        screen.mEdit.setText("102026");
        await(() -> screen.list.getAdapter() != null);
        show(screen.register, screen.list);
        assertEquals(0, screen.list.getCount());

        // Binding port 0 takes a free port, and the socket closes when the try ends, leaving
        // nothing listening there, so these connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Global.serverIP = "http://localhost:" + closed.getLocalPort();
        }
        Memberattendance offlineMember = Robolectric.buildActivity(Memberattendance.class, member()).setup().get();
        Logtransaction offlinePunches = Robolectric.buildActivity(Logtransaction.class, punches()).setup().get();
        // Both screens fetch on open, and each is expected to set an empty adapter when its
        // connection fails.
        await(() -> offlineMember.list.getAdapter() != null && offlinePunches.list.getAdapter() != null);
        assertEquals(0, offlineMember.list.getCount() + offlinePunches.list.getCount());
    }

    /**
     * Extras for an employee's month screen reached from group 7, named Stores.
     */
    private static Intent member() {
        return new Intent().putExtra("MAttendanceEmpid", "1002").putExtra("MAttendanceEmpName", "Ravi Kumar")
                .putExtra("MAttendanceBackGroup", "7").putExtra("GroupName", "Stores");
    }

    /**
     * Extras for one day's punches of employee 1001, the same user that signedIn stores.
     */
    private static Intent punches() {
        return new Intent().putExtra("Logdate", "2026-10-05").putExtra("Empid", "1001")
                .putExtra("MAttendanceEmpName", "Asha Rao");
    }

    /**
     * The same preferences file the app writes through Register.MY_PREFS_NAME.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Register.MY_PREFS_NAME, Activity.MODE_PRIVATE);
    }

    /**
     * Writes the keys a successful Login stores, without going through the server.
     */
    private static void signedIn() {
        prefs().edit().putString("username", "1001").putString("password", "sunrise7")
                .putString("validusername", "1001").putString("ProfileName", "Asha Rao").commit();
    }

    private static void signInAs(Login login, String empid, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(empid);
        login.password.setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next start, and
     * null means the queue is empty.
     */
    private static String opens(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    // Presses Show and waits for the list that the fetch hands over.
    private static void show(View button, ListView list) {
        // Compared by identity below, so the wait ends only on a new adapter, even when the new
        // one has the same rows.
        ListAdapter before = list.getAdapter();
        button.performClick();
        await(() -> list.getAdapter() != before);
    }

    /**
     * Builds a fresh view for the row at position and joins the text of each id with single
     * spaces, in the order given.
     */
    private static String row(ListView list, int position, int... ids) {
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
        }
        return text.toString();
    }

    // Runs the frames that move the drawer.
    private static void settle(DrawerLayout drawer) {
        // 50 steps of 20 ms give the drawer one second of main-looper time. computeScroll is
        // called after each step so the slide advances without any drawing.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    private static void await(BooleanSupplier done) {
        // Polls up to 200 times 25 ms, about five seconds. The sleep lets the AsyncTask thread
        // work, and idle runs onPostExecute once it has been posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition that is still false after the last try fails the test here.
        assertTrue(done.getAsBoolean());
    }
}
