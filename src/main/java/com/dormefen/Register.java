/*
 * Shows an employee's attendance for one month, fetched from a server and listed as rows of date,
 * in time, out time, stay and status. onCreate checks the saved login, puts the current month as
 * "M-YYYY" into the month field and starts GetAttendance. That task reads the field, posts the
 * stored username, month and year to the server, and parses the JSON "info" array into
 * contactList, which onPostExecute binds to the list. The button runs a fresh task, and tapping
 * the field opens a month-year picker that rewrites it. Drawer choices attach a
 * PlaceholderFragment whose onAttach calls onSectionAttached to set the title and open another
 * screen.
 */
package com.dormefen;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Register  extends FragmentActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    /**
     * Modal wait dialog shown by the button and dismissed in onPostExecute at the end of each task
     * run.
     */
    Showdialog showDialogpleasewait;
    static final int DATE_DIALOG_ID = 1;
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    /**
     * Replaced with a new list by each GetAttendance run on the background thread, then handed to
     * a new adapter on the main thread.
     */
    ArrayList<HashMap<String, String>> contactList;
    ListView list;
    EditText mEdit;
    TextView t1,t2,t3,t4,t5,t6;
    TextView profilename;
    Button register;
    TextView txt;
    EditText exy;
    private static final String TAG_PHONE_MOBILE = "mobile";
    private static final String TAG_PHONE_HOME = "home";
    private static final String TAG_PHONE_OFFICE = "office";
    private static final String TAG_CONTACTS = "info";
    private static final String TAG_NAME = "logdate";
    private static final String TAG_INTIME = "intime";
    private static final String TAG_EMAIL = "email";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_GENDER = "gender";
    private static final String TAG_PHONE = "phone";
    /**
     * Key used both to read the JSON entry and to bind the row map to R.id.date in the list
     * layout.
     */
    private static final String TAG_DATE = "logdate";
    private static final String TAG_STATUS = "attendance_type";
    private static final String TAG_STAY = "stayduration";
    private static final String TAG_OUTTIME = "outtime";
    private static final String TAG_LOCATIONIN = "locationInout";
    private static final String TAG_LOCATIONOUT = "locationOut";
    private static final String TAG_ID = "id";
    /**
     * Picker state: seeded with today in onCreate, read when the dialog is built, and updated with
     * year and month by mDateSetListner.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private EditText etPickADate;
    /**
     * Keeps only year and month, matching the picker that hides its day field, then rewrites the
     * month field through updateDate.
     */
    DatePickerDialog.OnDateSetListener mDateSetListner  = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            mYear = year;
            mMonth = monthOfYear;
            updateDate();
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        showDialogpleasewait = new Showdialog(this);
        // Missing keys fall back to "null", so a user who never logged in is sent to Login, as is
        // one marked "invalid".
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME,MODE_PRIVATE);
        String username = prefs.getString("username","null");
        String password = prefs.getString("password","");
        String validusername=prefs.getString("validusername","null");

        if (validusername=="null" || validusername.equals("null") || validusername.equals("invalid")) {
            // Starting Login does not finish this activity, so the rest of setup still runs
            // underneath it.
            startActivity(new Intent(this, Login.class));
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        list = (ListView) findViewById(R.id.listView1);
        t1 = (TextView) findViewById(R.id.date);
        t2 = (TextView) findViewById(R.id.locationin);
        t3 = (TextView) findViewById(R.id.locationout);
        t4 = (TextView) findViewById(R.id.stay);
        t5 = (TextView) findViewById(R.id.status);
        profilename = (TextView) findViewById(R.id.textView1);
        String Empname = prefs.getString("ProfileName", "");
        profilename.setText("HI "+Empname+" !");
        TextView tv = (TextView) this.findViewById(R.id.mywidget);
        tv.setSelected(true);
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv.setSingleLine(true);
        register = (Button)findViewById(R.id.button1);
        mEdit   = (EditText)findViewById(R.id.editText1);
        // Calendar.MONTH is zero-based, hence the +1: month index 2 gives the text "3-" followed
        // by the four-digit year, the "M-YYYY" form the task splits on "-".
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        month = month+1;
        mEdit.setText(month+"-"+year);


        // First load uses the current month without waiting for a button press.
        GetAttendance attendance = new GetAttendance();
        attendance.execute();



        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
                showDialogpleasewait.setCancelable(false);
                showDialogpleasewait.show();

                // Each press builds a new GetAttendance because an AsyncTask instance can be
                // executed only once.
                Thread t = new Thread(new Runnable() {
                    public void run()
                    {
                        GetAttendance attendance = new GetAttendance();
                        attendance.execute();
                    }
                });
                t.start();

            }
        });

        // Same view as mEdit, so a date picked here is what the next task run reads.
        etPickADate 	= (EditText) findViewById(R.id.editText1);

        etPickADate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDialog(DATE_DIALOG_ID);
            }
        });

        // Today's date is the picker's starting point until the user picks a month.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // The drawer fragment comes from the layout; setUp ties it to drawer_layout, and mTitle
        // starts as the activity title.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }



    /**
     * Handler that shows the month-year picker and resets year and month to now.
     */
    public void selectDate(View view)
    {
        showDialog(DATE_DIALOG_ID);
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
    }


    /**
     * Called by showDialog; only DATE_DIALOG_ID builds a dialog and other ids get null. The
     * activity keeps the built dialog and reuses it for later showDialog calls with the same id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id)
        {
            case DATE_DIALOG_ID:
                return customDatePicker();
        }
        return null;
    }

    /**
     * Formats as "MM-20YY " with a zero-padded month: mMonth 8 gives "09", mMonth 10 gives "11".
     * The year keeps the characters after the first two and is prefixed with "20", and the
     * trailing space is removed by trim in the task. The picker is then shown again.
     */
    protected void updateDate()
    {
        String s = mMonth+1 < 10 ? "0"+(mMonth+1) : Integer.toString(mMonth+1);
        String y = Integer.toString(mYear).substring(2);
        etPickADate.setText(s+"-20"+y+" ");
        showDialog(DATE_DIALOG_ID);
    }

    // Month-year picker: hides the day field of the date picker via reflection.
    private DatePickerDialog customDatePicker() {
        // Built with the stored year, month and day. The reflection below looks up the dialog's
        // private picker field, then its day picker or day spinner, and hides it.
        DatePickerDialog dpd = new DatePickerDialog(this, mDateSetListner, mYear, mMonth, mDay);
        // Any reflection failure lands in the empty catch and the dialog is returned as built,
        // with its day field still visible.
        try {
            Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
            for (Field datePickerDialogField : datePickerDialogFields) {
                if (datePickerDialogField.getName().equals("mDatePicker")) {
                    datePickerDialogField.setAccessible(true);
                    DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
                    Field[] datePickerFields = datePickerDialogField.getType().getDeclaredFields();
                    for (Field datePickerField : datePickerFields) {
                        if ("mDayPicker".equals(datePickerField.getName())
                                || "mDaySpinner".equals(datePickerField.getName())) {
                            datePickerField.setAccessible(true);
                            Object dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return dpd;
    }
    /**
     * Reads the stream as UTF-8 line by line, adding "\n" after each line, so non-empty output
     * always ends in a newline. A null stream gives "". The stream is closed in finally even if
     * reading throws, and IOExceptions reach the caller.
     */
    public static String convertinputStreamToString(InputStream ists)
            throws IOException
    {
        if (ists != null)
        {
            StringBuilder sb = new StringBuilder();
            String line;
            try
            {
                BufferedReader r1 = new BufferedReader(new InputStreamReader(
                        ists, "UTF-8"));
                while ((line = r1.readLine()) != null)
                {
                    sb.append(line).append("\n");
                }
            } finally
            {
                ists.close();
            }
            return sb.toString();
        } else
        {
            return "";
        }

    }

    /**
     * Takes no parameters and returns null: its result reaches the screen only through the
     * contactList field, which onPostExecute binds.
     */
    class GetAttendance extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String parsedString=null;
            // The field text is split on "-", so "09-2031 " trims and splits to month "09" and
            // year "2031". Text without a dash leaves year empty.
            String Dmonthyears = mEdit.getText().toString().trim();
            String[] arr = Dmonthyears.split("-");
            String month  = arr[0];
            String year  = arr.length > 1 ? arr[1] : "";
            // a new list: the one on screen stays as its adapter knows it
            contactList = new ArrayList<HashMap<String, String>>();
            try
            {
                Log.e("Jms","bDs"+Dmonthyears);

                // A POST to the attendance script on the configured server; doOutput must be set
                // before the body can be written.
                URLConnection conn =new URL(Global.serverIP+"/androidapkwithkey/emp_attendance.php").openConnection();

                HttpURLConnection httpConn = (HttpURLConnection) conn;

                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setDoOutput(true);

                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The saved username is sent as the employee id.
                SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME,MODE_PRIVATE);
                String usernamestored = prefs.getString("username","");
                String userpasswordstored= prefs.getString("password", "");

                Log.e("Jms final","y"+year);
                Log.e("Jms final","month"+month);

                String apikey  = Global.apikey;

                // Form body of four pairs: emp_id, year, month and apikey.
                String postParamaters = "emp_id="+usernamestored+"&year="+year+"&month="+month+"&apikey="+apikey;

                // The declared length is the body's byte count in the default charset, which must
                // equal what the PrintWriter writes, or the request fails.
                httpConn.setFixedLengthStreamingMode(postParamaters.getBytes().length);

                //Send request
                PrintWriter out = new PrintWriter( httpConn.getOutputStream() );
                // Closing the writer flushes the body before the response is read.
                out.print( postParamaters );
                out.close();


                httpConn.connect();
                // The whole response body becomes one string for the JSON parse below.
                parsedString = convertinputStreamToString(httpConn.getInputStream());


            } catch (Exception e)
            {
                // Any network or I/O failure is printed and leaves parsedString null.
                e.printStackTrace();
            }

            try
            {
                // A null response becomes "", which JSONObject rejects with a JSONException. The
                // catch below then leaves contactList empty, so the list shows no rows.
                JSONObject jsonObj = new JSONObject(parsedString == null ? "" : parsedString);
                // Getting JSON Array node
                JSONArray contacts = jsonObj.getJSONArray(TAG_CONTACTS);
                // looping through All Contacts
                for (int i = 0; i <contacts.length(); i++)
                {
                    // Every entry must have all five keys; the first missing one throws, ending
                    // the loop with only the rows already added.
                    JSONObject c = contacts.getJSONObject(i);
                    String cdate = c.getString(TAG_DATE);
                    String intime = c.getString(TAG_INTIME);
                    String outtime = c.getString(TAG_OUTTIME);
                    String stay = c.getString(TAG_STAY);
                    String status = c.getString(TAG_STATUS);

                    // stay duration arrives in seconds, shown as h:m:s; none yet (no check-out) counts as 0
                    int x = stay.matches("\\d+") ? Integer.parseInt(stay) : 0;

                    // Worked example: 3725 seconds gives 1 hour, (62 % 60) = 2 minutes and 5
                    // seconds, shown as "1:2:5" without zero padding.
                    int hours = x / 3600;
                    int minutes = (x / 60) % 60;
                    int seconds = x % 60;

                    String h = Integer.toString(hours);
                    String m = Integer.toString(minutes);
                    String s = Integer.toString(seconds);

                    String xstay1 = h+":"+m+":"+s;
                    // tmp hash map for single contact
                    HashMap<String, String> contact = new HashMap<String, String>();
                    // adding each child node to HashMap key => value
                    contact.put(TAG_DATE, cdate);
                    // The map keeps the raw in and out times and status, with only the stay
                    // reformatted.
                    contact.put(TAG_INTIME, intime);
                    contact.put(TAG_OUTTIME, outtime);
                    contact.put(TAG_STAY, xstay1);
                    contact.put(TAG_STATUS, status);
                    // adding contact to contact list
                    contactList.add(contact);
                }
            } catch (JSONException e)
            {
            }
            // The null return is ignored by onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Dismissing also runs after the initial load, when the dialog was never shown.
            showDialogpleasewait.dismiss();
            // The five keys and five view ids are paired by position, so reordering one array
            // without the other puts values in the wrong columns.
            ListAdapter adapter = new SimpleAdapter(
                    Register.this, contactList,R.layout.list_item,
                    new String[]{ TAG_DATE, TAG_INTIME,TAG_OUTTIME, TAG_STAY,TAG_STATUS}, new int[] { R.id.date,
                    R.id.locationin,R.id.locationout, R.id.stay,R.id.status});
            list.setAdapter(adapter);
        }

    }
    /**
     * Drawer positions start at 0, while section numbers start at 1, hence position + 1.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    /**
     * Section 1 only sets the title; sections 2 to 6 also start another activity, and section 3
     * starts a new Register. Numbers outside 1 to 6 leave the title unchanged.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_section1);
                break;

            case 2:
                mTitle = getString(R.string.title_section2);
                final Intent details = new Intent(Register.this, Details.class);
                startActivity(details);
                break;

            case 3:
                mTitle = getString(R.string.title_section3);
                final Intent attendance = new Intent(Register.this, Register.class);
                startActivity(attendance);
                break;

            case 4:
                mTitle = getString(R.string.title_section4);
                final Intent monitoring = new Intent(Register.this, Monitoring.class);
                startActivity(monitoring);
                break;

            case 5:
                mTitle = getString(R.string.title_section6);
                final Intent leave = new Intent(Register.this, Leave.class);
                startActivity(leave);
                break;

            case 6:
                mTitle = getString(R.string.title_section7);
                final Intent message = new Intent(Register.this, Message.class);
                startActivity(message);
                break;
        }
    }

    /**
     * Applies mTitle, as last set by onSectionAttached, to the action bar.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The screen's menu and title are applied only while the drawer is closed.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.homemenu, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings is consumed with no action; login and logout open their screens, and other
        // items go to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        else if(id == R.id.login){
            final Intent login = new Intent(Register.this, Login.class);
            startActivity(login);
            return true;
        }

        else if(id == R.id.logout){
            final Intent logout = new Intent(Register.this, Logout.class);
            startActivity(logout);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number goes into the arguments Bundle, so it survives when the framework
            // recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Empty public constructor, which the framework uses when it recreates the fragment.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflated without attaching, because the transaction adds the view to the container.
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            // The cast to Register means this fragment can only attach to this activity; attaching
            // is what triggers the title change and navigation.
            super.onAttach(activity);
            ((Register) activity).onSectionAttached(
                    getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

}
