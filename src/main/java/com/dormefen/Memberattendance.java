/*
 * Lists one employee's attendance for a chosen month and opens a day's log when a row is tapped.
 * onCreate shows the employee name from the extras, fills mEdit with the current month as "M-YYYY"
 * and starts GetAttendanceEmp. The button runs a fresh task for whatever month text mEdit holds,
 * and the date picker can rewrite that text through populateSetDate. The task POSTs emp_id, year,
 * month and apikey to the server and parses the "info" records. It also turns each stay duration
 * in seconds into h:m:s. onPostExecute binds the rows and opens Logtransaction for the tapped day.
 * Pressing back opens Groupmember.
 */
package com.dormefen;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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

public class Memberattendance extends FragmentActivity {
	// contacts JSONArray
	private static final String TAG_CONTACTS = "info";

	// Contact Tag
	private static final String TAG_DATE = "logdate";
	
	
	private static final String TAG_ID = "id";

	private static final String TAG_NAME = "logdate";
	/**
	 * TAG_DATE, TAG_INTIME, TAG_OUTTIME, TAG_STAY and TAG_STATUS are the keys read from each
	 * record and reused as adapter map keys.
	 */
	private static final String TAG_INTIME = "intime";
	private static final String TAG_OUTTIME = "outtime";
	private static final String TAG_STAY = "stayduration";
	private static final String TAG_LOCATIONIN = "locationInout";
	private static final String TAG_LOCATIONOUT = "locationOut";
	private static final String TAG_EMAIL = "email";
	private static final String TAG_PHONE = "phone";
	private static final String TAG_PHONE_MOBILE = "mobile";
	private static final String TAG_PHONE_HOME = "home";
	private static final String TAG_PHONE_OFFICE = "office";
	private static final String TAG_ADDRESS = "address";
	private static final String TAG_GENDER = "gender";
	private static final String TAG_STATUS = "attendance_type";

	// ArrayList for Listview
	ArrayList<HashMap<String, String>> contactList;
	TextView t1, t2, t3, t4, t5, t6, txt, empname;
	EditText mEdit;
	Button register;
	ListView list;
	Showdialog showDialogpleasewait;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memberattendance);
		showDialogpleasewait = new Showdialog(Memberattendance.this);
		list = (ListView) findViewById(R.id.listView1Emp);
		t1 = (TextView) findViewById(R.id.dateEmp);
		t2 = (TextView) findViewById(R.id.locationinEmp);
		t3 = (TextView) findViewById(R.id.locationoutEmp);
		t4 = (TextView) findViewById(R.id.stayEmp);
		t5 = (TextView) findViewById(R.id.statusEmp);
		empname = (TextView) findViewById(R.id.empname);

		// Expects MAttendanceEmpid and MAttendanceEmpName in the extras. Both Logtransaction's
		// back press and the calling screen supply them.
		Bundle extras = getIntent().getExtras();
		String Empid1 = extras.getString("MAttendanceEmpid");
		String EmpName = extras.getString("MAttendanceEmpName");
		empname.setText(EmpName);

		TextView tv = (TextView) findViewById(R.id.mywidgetEmp);
		// A marquee only scrolls while its view is selected, so selection is set along with the
		// ellipsize mode.
		tv.setSelected(true);
		tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tv.setSingleLine(true);

		

		register = (Button) findViewById(R.id.button1Emp);
		mEdit = (EditText) findViewById(R.id.editText1Emp);

		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so it is incremented. MONTH 4 becomes 5, giving text like
		// "5-" followed by the year.
		int month = c.get(Calendar.MONTH);
		month++;

		// doInBackground splits this unpadded "month-year" text on "-", so populateSetDate writes
		// the same format.
		mEdit.setText(month + "-" + year);
		
		GetAttendanceEmp getempatt = new GetAttendanceEmp();
		getempatt.execute();
		

		

		// Each click builds a new task, because an AsyncTask instance can be executed only once.
		register.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Shown before the load starts. The task's onPostExecute dismisses it.
				showDialogpleasewait.show();
				final Thread attendanceThread = new Thread(new Runnable() {
					public void run() {
									GetAttendanceEmp getempatt = new GetAttendanceEmp();
									getempatt.execute();
						
					}
				});
				attendanceThread.start();
			}
		});

		  ActionBar actionBar = getActionBar();
		  actionBar.setDisplayHomeAsUpEnabled(true);

		} 
	
	

	/**
	 * Opens the date picker. The chosen date returns through SelectDateFragment.onDateSet to
	 * populateSetDate.
	 */
	public void selectDate(View view) {
		DialogFragment newFragment = new SelectDateFragment();
		newFragment.show(getSupportFragmentManager(), "DatePicker");
	}

	/**
	 * month must already count from 1, because onDateSet adds 1 before calling. The day is
	 * dropped, since only month and year are queried.
	 */
	public void populateSetDate(int year, int month, int day) {
		mEdit = (EditText) findViewById(R.id.editText1Emp);
		mEdit.setText(month + "-" + year);
	}

	/**
	 * Reads the whole stream as UTF-8 lines, each ended with "\n", and closes it even on error. A
	 * null stream returns "".
	 */
	public static String convertinputStreamToString(InputStream ists)
			throws IOException {
		if (ists != null) {
			StringBuilder sb = new StringBuilder();
			String line;

			try {
				BufferedReader r1 = new BufferedReader(new InputStreamReader(
						ists, "UTF-8"));
				while ((line = r1.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				ists.close();
			}
			return sb.toString();
		} else {

			return "";
		}

	}
	/**
	 * Reads the month from mEdit, replaces contactList with a new list filled from the reply, and
	 * shows it in onPostExecute. doInBackground always returns null.
	 */
	class GetAttendanceEmp extends AsyncTask<String, Void, String> {
        
		
		@Override
		protected String doInBackground(String... params) {

			String parsedString = null;
			
			// "5-2030" gives month "5" and year "2030". Text with no "-" is taken whole as the
			// month, and the year becomes "".
			String Dmonthyears = mEdit.getText().toString();
			String[] arr = Dmonthyears.split("-");
			String month = arr[0];
			String year = arr.length > 1 ? arr[1] : "";

			// a new list: the one on screen stays as its adapter knows it
			contactList = new ArrayList<HashMap<String, String>>();

			try {
				URL url = new URL(Global.serverIP+"/androidapkwithkey/monitor_emp_attendance.php");

				URLConnection conn = url.openConnection();
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setDoOutput(true);
				httpConn.setRequestMethod("POST");
				httpConn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				Bundle extras = getIntent().getExtras();
				String Empid = extras.getString("MAttendanceEmpid");
				String EmpName = extras.getString("MAttendanceEmpName");
				String Logdate = extras.getString("logdate");
				String apikey=Global.apikey;

				// The form body carries the employee id, the year and month split from mEdit, and
				// the key from Global.apikey.
				String postParamaters = "emp_id=" + Empid + "&year=" + year
						+ "&month=" + month+"&apikey="+apikey;

				// getBytes and PrintWriter both use the default charset, so the declared length
				// matches the bytes sent.
				httpConn.setFixedLengthStreamingMode(postParamaters.getBytes().length);

				// send the POST out
				PrintWriter out = new PrintWriter(httpConn.getOutputStream());
				out.print(postParamaters);
				// Closing the writer flushes the body before the response is read.
				out.close();

				httpConn.connect();

				InputStream in = httpConn.getInputStream();
				parsedString = convertinputStreamToString(in);

			} catch (Exception e) {

				e.printStackTrace();

			}

			try {
				// A failed request leaves parsedString null. That becomes "", which throws
				// JSONException, so the new contactList stays empty.
				JSONObject jsonObj = new JSONObject(parsedString == null ? "" : parsedString);

				// Getting JSON Array node
				JSONArray contacts = jsonObj.getJSONArray(TAG_CONTACTS);

				// looping through All Contacts
				for (int i = 0; i < contacts.length(); i++) {
					// A record missing any of the five keys makes getString throw. Parsing then
					// ends with the rows added so far.
					JSONObject c = contacts.getJSONObject(i);

					String cdate = c.getString(TAG_DATE);
					String intime = c.getString(TAG_INTIME);
					String outtime = c.getString(TAG_OUTTIME);
					String stay = c.getString(TAG_STAY);
					String status = c.getString(TAG_STATUS);

					// time value in seconds; none yet (no check-out) counts as 0
					int value = stay.matches("\\d+") ? Integer.parseInt(stay) : 0;
					// 3725 seconds gives 3725/3600 = 1 hour, (3725/60)%60 = 2 minutes and 3725%60
					// = 5 seconds, shown unpadded as "1:2:5".
					int hourTime = (value / 3600);
					int minuteTime = ((value / 60) % 60);
					int secondTime = (value % 60);
					String hr = Integer.toString(hourTime);
					String min = Integer.toString(minuteTime);
					String sec = Integer.toString(secondTime);
					stay = hr + ":" + min + ":" + sec;

					// tmp hashmap for single contact
					HashMap<String, String> contact = new HashMap<String, String>();

					// adding each child node to HashMap key => value

					contact.put(TAG_DATE, cdate);
					contact.put(TAG_INTIME, intime);
					contact.put(TAG_OUTTIME, outtime);
					contact.put(TAG_STAY, stay);
					contact.put(TAG_STATUS, status);

					// adding contact to contact list
					contactList.add(contact);

				}
				return null;
			} catch (JSONException e) {

				return null;
			}

		}


		@Override
		protected void onPostExecute(String result) {
			showDialogpleasewait.dismiss();
			super.onPostExecute(result);
			// Keys and view ids pair by index, for example TAG_STAY goes into R.id.stayEmp and
			// TAG_STATUS into R.id.statusEmp.
			ListAdapter adapter = new SimpleAdapter(
					Memberattendance.this, contactList,
					R.layout.memberattendancelist, new String[] { TAG_DATE,
							TAG_INTIME, TAG_OUTTIME, TAG_STAY, TAG_STATUS },

					new int[] { R.id.dateEmp, R.id.locationinEmp,
							R.id.locationoutEmp, R.id.stayEmp, R.id.statusEmp });

			list.setAdapter(adapter);

			// Set again after each load, and the new listener replaces the old one.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Bundle extras = getIntent().getExtras();
					String GroupIdEmp = extras.getString("MAttendanceEmpid");
					// The date comes from the tapped row's displayed logdate text. Logtransaction
					// posts it as att_date.
					TextView Empdate = (TextView) view.findViewById(R.id.dateEmp);
					String logdate=Empdate.getText().toString();
					String Empname = extras.getString("MAttendanceEmpName");
					
					Intent i = new Intent(Memberattendance.this, Logtransaction.class);
					// Copying all extras passes the group extras and MAttendanceEmpid along, so
					// Logtransaction's back press can rebuild this screen.
					i.putExtras(extras);
					i.putExtra("Logdate", logdate);
					i.putExtra("Empid", GroupIdEmp);
					i.putExtra("MAttendanceEmpName", Empname);
			        startActivity(i);
				}
			});

		}
	}
	
	@Override
	   public void onBackPressed() {
	   
		// super is not called, so this activity stays and Groupmember starts on top of it. The
		// value stored under MAttendanceBackGroup is sent as GroupIdEmpid, and GroupName is sent
		// as it is.
		Bundle extras=getIntent().getExtras();
		String groupnameid=extras.getString("MAttendanceBackGroup");
	    Intent i = new Intent(Memberattendance.this, Groupmember.class);
		   String Groupname=extras.getString("GroupName");
			String groupnameidempid=extras.getString("GroupIdEmpid");
			i.putExtra("GroupIdEmpid", groupnameid);
			i.putExtra("GroupName", Groupname);
	    startActivity(i);
	    
	    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.homemenu, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Settings does nothing but still returns true, which marks the item as handled.
		if (id == R.id.action_settings) {

		} else if (id == R.id.login) {

			Intent i = new Intent(Memberattendance.this, Login.class);
			startActivity(i);
		} else if (id == R.id.logout) {

			Intent i1 = new Intent(Memberattendance.this, Logout.class);
			startActivity(i1);

		} else {
			// The up arrow's id matches none of the ids above, so it also reaches this back
			// navigation.
			onBackPressed();
			return super.onOptionsItemSelected(item);

		}
		return true;

	}

	/**
	 * Declared static so the fragment manager can recreate it without an enclosing activity
	 * instance.
	 */
	public static class SelectDateFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int yy = c.get(Calendar.YEAR);
			int mm = c.get(Calendar.MONTH);
			int dd = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, yy, mm, dd);
		}

		/**
		 * DatePicker months count from 0, so 1 is added. The cast requires the host activity to be
		 * Memberattendance.
		 */
		public void onDateSet(DatePicker view, int yy, int mm, int dd) {
			((Memberattendance) getActivity()).populateSetDate(yy, mm + 1, dd);
		}
	}
}
