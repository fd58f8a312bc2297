/*
 * Signs out as soon as it opens. It marks validusername invalid and removes the stored password,
 * but leaves username and ProfileName in the preferences. It then opens Login and finishes, so
 * back does not return here.
 */
package com.dormefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Logout extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSharedPreferences(Register.MY_PREFS_NAME, MODE_PRIVATE).edit()
                .putString("validusername", "invalid")
                .remove("password")
                .commit();
        startActivity(new Intent(this, Login.class));
        finish();
    }
}
