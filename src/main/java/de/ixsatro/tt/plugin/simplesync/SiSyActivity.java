package de.ixsatro.tt.plugin.simplesync;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the plug-in's screens: an AppCompat activity whose layout sets a Toolbar as its action
 * bar.
 */
public abstract class SiSyActivity extends AppCompatActivity {
}
