package com.cynorix.iptvsmarterstvbox.view.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ghost.iptv.R;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;

/**
 * The home screen and the launcher. It asks for the panel's server, port, username and password,
 * and keeps asking after a login, so a refused one can be typed again; a stored login shows its
 * user and server.
 */
public class NewDashboardActivity extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences loginPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_dashboard);
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        findViewById(R.id.bt_login).setOnClickListener(this);
        showLogin();
    }

    private void showLogin() {
        boolean loggedIn = !loginPrefs.getString("username", "").isEmpty();
        TextView account = findViewById(R.id.tv_account);
        account.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        account.setText(getString(R.string.logged_in_as, loginPrefs.getString("username", ""),
                loginPrefs.getString("serverUrl", ""), loginPrefs.getString("serverPort", "")));
    }

    /** Stores the login and loads the panel's channels with it, which reports a refused login. */
    @Override
    public void onClick(View view) {
        loginPrefs.edit()
                .putString("serverUrl", text(R.id.et_server_url))
                .putString("serverPort", text(R.id.et_server_port))
                .putString("username", text(R.id.et_username))
                .putString("password", text(R.id.et_password))
                .apply();
        AppUtils.loadChannelsAndVod(this);
        showLogin();
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
