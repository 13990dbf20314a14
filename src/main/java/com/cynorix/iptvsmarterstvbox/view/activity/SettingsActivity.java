package com.cynorix.iptvsmarterstvbox.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioGroup;

import com.ghost.iptv.R;

/**
 * The settings that the player screens read: stream format, clock format and decoder. Each is
 * stored in the SharedPreferences file of its own name, under that name, as the tag of the chosen
 * radio button.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int[] GROUPS = {R.id.rg_format, R.id.rg_time_format, R.id.rg_decoder};
    private static final String[] SETTINGS = {"allowedFormat", "timeFormat", "pref.using_media_codec"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        for (int i = 0; i < GROUPS.length; i++) {
            RadioGroup group = findViewById(GROUPS[i]);
            View chosen = group.findViewWithTag(getSharedPreferences(SETTINGS[i], MODE_PRIVATE).getString(SETTINGS[i], ""));
            group.check((chosen != null ? chosen : group.getChildAt(0)).getId());
        }
        findViewById(R.id.bt_save_settings).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < GROUPS.length; i++) {
            RadioGroup group = findViewById(GROUPS[i]);
            String value = (String) findViewById(group.getCheckedRadioButtonId()).getTag();
            getSharedPreferences(SETTINGS[i], MODE_PRIVATE).edit().putString(SETTINGS[i], value).apply();
        }
        finish();
    }
}
