/*
 * Shows one employee's attendance log entries for a single day. onCreate binds the views and
 * starts Logtransactiondata. Its background step POSTs the "Empid" and "Logdate" extras to the
 * server, reads the whole reply and turns each record of its "info" array into a map in
 * contactList. onPostExecute then binds contactList to the list. Pressing back, and any menu item
 * other than the three handled ids, opens Memberattendance again and passes the same extras on.
 */
package com.dormefen;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Logtransaction extends FragmentActivity {
	// contacts JSONArray
	private static final String TAG_CONTACTS = "info";

	// Contact Tag
	private static final String TAG_DEVICE = "device";
	/**
	 * These keys are read from each JSON record and reused as map keys. onPostExecute pairs them
	 * by position with the row view ids.
	 */
	private static final String TAG_ATTDATE = "att_date";
	private static final String TAG_ATTTIME = "att_time";
	private static final String TAG_ERRORCODE = "error_code";

	// ArrayList for Listview
	ArrayList<HashMap<String, String>> contactList;
	TextView t1, t2, t3, t4, t5, t6, txt, empname;
	ListView list;
	Showdialog showDialogpleasewait;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logtransaction);
		showDialogpleasewait = new Showdialog(Logtransaction.this);
		list = (ListView) findViewById(R.id.listView1log);
		t1 = (TextView) findViewById(R.id.device);
		t2 = (TextView) findViewById(R.id.attdate);
		t3 = (TextView) findViewById(R.id.atttime);
		t4 = (TextView) findViewById(R.id.errorcode);

		// Created before the task runs, because the task only adds to it and onPostExecute reads
		// it afterwards.
		contactList = new ArrayList<HashMap<String, String>>();

		// Started after the list is looked up, because onPostExecute calls list.setAdapter.
		Logtransactiondata logtransaction = new Logtransactiondata();
		logtransaction.execute();

		// The up arrow's id matches none of the ids in onOptionsItemSelected, so it ends in the
		// else branch and calls onBackPressed.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Reads the stream line by line as UTF-8 and ends each line with "\n", so "a\r\nb" becomes
	 * "a\nb\n". A null stream gives "". The finally block closes the stream even if reading
	 * throws.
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
	 * doInBackground always returns null. Its real output is contactList, which onPostExecute
	 * reads once the task ends.
	 */
	class Logtransactiondata extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			// Stays null if any step of the request throws. The parse below then fails, and the
			// list is shown empty.
			String parsedString = null;

			try {
				URL url = new URL(
						Global.serverIP + "/androidapk/logtransaction.php");

				URLConnection conn = url.openConnection();
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setDoOutput(true);
				httpConn.setRequestMethod("POST");
				httpConn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				// Expects the "Logdate" and "Empid" extras, which Memberattendance's row click
				// puts in.
				Bundle extras = getIntent().getExtras();
				String Logdate = extras.getString("Logdate");
				String Empid = extras.getString("Empid");
				Log.e("Logdate" + Logdate, "Empid" + Empid);
				String postParamaters = "emp_id=" + Empid + "&att_date="+ Logdate;

				// The declared length must equal the bytes written. Both getBytes and PrintWriter
				// use the platform default charset, so they agree.
				httpConn.setFixedLengthStreamingMode(postParamaters.getBytes().length);

				// send the POST out
				PrintWriter out = new PrintWriter(httpConn.getOutputStream());
				out.print(postParamaters);
				// Closing the writer flushes the body into the connection before the response is
				// read.
				out.close();

				httpConn.connect();

				InputStream in = httpConn.getInputStream();
				parsedString = convertinputStreamToString(in);
				Log.e("PNAMe", "dasd" + parsedString);

			} catch (Exception e) {

				e.printStackTrace();
			}

			try {
				// A null reply becomes "", which JSONObject rejects with JSONException. Control
				// then goes to the catch.
				JSONObject jsonObj = new JSONObject(parsedString == null ? "" : parsedString);

				// Getting JSON Array node
				JSONArray contacts = jsonObj.getJSONArray(TAG_CONTACTS);

				// looping through All Contacts
				for (int i = 0; i < contacts.length(); i++) {
					// getString throws if a record lacks any of the four keys. Parsing then stops,
					// and the records already added stay in the list.
					JSONObject c = contacts.getJSONObject(i);

					String device = c.getString(TAG_DEVICE);
					String attdate = c.getString(TAG_ATTDATE);
					String atttime = c.getString(TAG_ATTTIME);
					String errorcode = c.getString(TAG_ERRORCODE);

					// tmp hashmap for single contact
					HashMap<String, String> contact = new HashMap<String, String>();

					// adding each child node to HashMap key => value

					contact.put(TAG_DEVICE, device);
					contact.put(TAG_ATTDATE, attdate);
					contact.put(TAG_ATTTIME, atttime);
					contact.put(TAG_ERRORCODE, errorcode);
					

					Log.e("Contact", "--" + contact);
					// adding contact to contact list
					contactList.add(contact);

	}
				return null;
}catch (JSONException e) {
				return null;
}

		}

		 @Override
		 protected void onPostExecute(String result) {
			 showDialogpleasewait.dismiss();
		 super.onPostExecute(result);
		 // The key array and the id array pair by index, for example TAG_ATTTIME fills
		 // R.id.atttime in each row of logtransactionlist.
		 ListAdapter adapter = new SimpleAdapter(Logtransaction.this, contactList,
		 R.layout.logtransactionlist, new String[]
		 {TAG_DEVICE, TAG_ATTDATE, TAG_ATTTIME, TAG_ERRORCODE },
		 
		 new int[]
		 {R.id.device,R.id.attdate, R.id.atttime,R.id.errorcode });
		 
		 list.setAdapter(adapter);
		
		}
	}

	
		   @Override
		   public void onBackPressed() {
			   
		   // super is not called, so this activity is not finished and a new Memberattendance
		   // starts on top of it. Copying all extras keeps the group extras that
		   // Memberattendance's own back press reads.
		   Bundle extras=getIntent().getExtras();
			String Logdate=extras.getString("Logdate");
		    String Empid=extras.getString("Empid");
		    String empName=extras.getString("MAttendanceEmpName");
		   
		    Intent i = new Intent(Logtransaction.this, Memberattendance.class);
		    i.putExtras(extras);
			 // Memberattendance reads the employee id under MAttendanceEmpid, so the id is stored
			 // again under that key.
			 i.putExtra("MAttendanceEmpid", Empid);
         	i.putExtra("MAttendanceEmpName", empName);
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

			Intent intent = new Intent(Logtransaction.this, Login.class);
			startActivity(intent);
		} else if (id == R.id.logout) {

			Intent i = new Intent(Logtransaction.this, Logout.class);
			startActivity(i);

		} else {
			// Goes back first, then lets the base class handle the item.
			onBackPressed();
			return super.onOptionsItemSelected(item);

		}
		return true;

	}

}
