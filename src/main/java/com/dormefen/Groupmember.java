package com.dormefen;

import android.app.Activity;
import android.os.Bundle;

// A screen of the larger app that Memberattendance goes back to: titled with its group's name.
public class Groupmember extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("GroupName"));
    }
}
