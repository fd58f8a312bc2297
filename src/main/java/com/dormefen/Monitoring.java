package com.dormefen;

import android.app.Activity;

// A screen of the larger app that the drawer opens: titled in the manifest, nothing more.
public class Monitoring extends Activity {
}
