/*
 * Signs an employee in. The button shows the please-wait dialog and starts CheckLogin with the
 * typed emp id and password. CheckLogin posts them with Global.apikey to the server's login path
 * off the main thread, then takes emp_name from the first entry of the reply's info array. Back on
 * the main thread, the dialog is dismissed and the result goes to the preferences file named by
 * Register.MY_PREFS_NAME. A failure stores validusername as invalid and flags the password field;
 * a success stores the credentials and the name, opens Register and closes this screen.
 */
package com.dormefen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

    EditText email, password;
    Button signin;
    Showdialog showDialogpleasewait;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        showDialogpleasewait = new Showdialog(this);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        signin = (Button) findViewById(R.id.email_sign_in_button);

        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogpleasewait.show();
                new CheckLogin().execute(email.getText().toString(), password.getText().toString());
            }
        });
    }

    /**
     * Its String result is the employee name, or null for every kind of failure, and onPostExecute
     * treats null as a rejected sign-in.
     */
    class CheckLogin extends AsyncTask<String, Void, String> {

        /**
         * Kept from the params so that onPostExecute can store exactly the pair that was sent.
         */
        String empid, pass;

        @Override
        protected String doInBackground(String... params) {

            String parsedString = null;
            empid = params[0];
            pass = params[1];
            try
            {
                URLConnection conn = new URL(Global.serverIP+"/androidapkwithkey/login.php").openConnection();

                HttpURLConnection httpConn = (HttpURLConnection) conn;

                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setDoOutput(true);

                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                String postParamaters = "emp_id="+empid+"&password="+pass+"&apikey="+Global.apikey;

                // Declares the byte count, not the char count. getBytes and the PrintWriter both
                // use the platform charset, so it matches what is written.
                httpConn.setFixedLengthStreamingMode(postParamaters.getBytes().length);

                //Send request
                PrintWriter out = new PrintWriter( httpConn.getOutputStream() );
                out.print( postParamaters );
                out.close();

                parsedString = Register.convertinputStreamToString(httpConn.getInputStream());

            } catch (Exception e)
            {
                // Any connection or read failure lands here and leaves parsedString null.
                e.printStackTrace();
            }

            try
            {
                // A null reply becomes an empty string, which JSONObject rejects with
                // JSONException. So no reply, a non-JSON reply and a reply without info all end as
                // null.
                JSONArray info = new JSONObject(parsedString == null ? "" : parsedString).getJSONArray("info");
                // An empty info array also counts as a failed sign-in.
                return info.length() > 0 ? info.getJSONObject(0).getString("emp_name") : null;
            } catch (JSONException e)
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String empName)
        {
            showDialogpleasewait.dismiss();
            SharedPreferences.Editor editor = getSharedPreferences(Register.MY_PREFS_NAME, MODE_PRIVATE).edit();
            if (empName == null) {
                editor.putString("validusername", "invalid").commit();
                password.setError("Wrong emp id or password");
                return;
            }
            editor.putString("username", empid)
                    .putString("password", pass)
                    .putString("validusername", empid)
                    .putString("ProfileName", empName)
                    .commit();
            startActivity(new Intent(Login.this, Register.class));
            finish();
        }
    }
}
