package com.dalteno.smarttorrent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/** Base of the app's screens. */
public class WakeLockActivity extends SherlockFragmentActivity {
}
