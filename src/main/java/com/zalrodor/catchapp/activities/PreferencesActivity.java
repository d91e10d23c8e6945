/*
 * Settings screen for device name, port and theme, with links to the saving folders, background
 * mode and about screens. prepare binds every view and listener; it runs in onCreate and again on
 * configuration changes, and prepareTheme also reruns after state restore. Name and port are
 * validated as the user types, with errors shown on their layouts, but are only written to
 * Settings by save, which runs on back press or the toolbar arrow. Invalid values are then
 * skipped, and a changed port also re-initialises the connection library.
 */
package com.zalrodor.catchapp.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.BaseActivity;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchapp.view.ClickablePreferenceItem;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.connectionlib.ConnectionLibHandler;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class PreferencesActivity extends BaseActivity {

    private TextInputEditText name;
    private TextInputEditText port;
    private AutoCompleteTextView themeDropdown;
    ArrayAdapter<String> themeAdapter;
    private ClickablePreferenceItem savingFolders;
    private ClickablePreferenceItem backgroundMode;
    private ClickablePreferenceItem about;
    private TextInputLayout nameLayout;
    private TextInputLayout portLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        prepare();
    }

    @Override
    public void onBackPressed() {
        // Back commits name and port through save before the usual back handling closes the
        // screen.
        save();
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebuilds the theme dropdown after the view state is restored, so its text comes from the
        // current default night mode.
        prepareTheme();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reruns the full setup, which reads name and port from Settings again and sets them into
        // the fields.
        prepare();
    }

    private void prepare() {
        prepareToolbar();
        prepareDeviceName();
        preparePort();
        prepareSavingFolder();
        prepareAutostart();
        prepareTheme();
        prepareAbout();
    }

    private void prepareToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                finish();
            }
        });
    }

    private void prepareDeviceName() {
        nameLayout = findViewById(R.id.nameLayout);
        name = findViewById(R.id.name);
        name.setText(Settings.getDeviceName(this));
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // validateDeviceName gives an error message or null; setError with null clears the
                // error, so valid text removes it.
                nameLayout.setError(CoreUtils.validateDeviceName(PreferencesActivity.this, s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void preparePort() {
        portLayout = findViewById(R.id.portLayout);
        // The default of DEFAULT_PORT is fixed here for the helper text, not read from settings.
        portLayout.setHelperText(getString(R.string.info_default_param, ConnectionLibHandler.DEFAULT_PORT));
        port = findViewById(R.id.port);
        port.setText(String.valueOf(Settings.getPort(this)));
        port.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same pattern as the name field: a null result from validatePort clears the
                // error.
                portLayout.setError(CoreUtils.validatePort(PreferencesActivity.this, s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void prepareSavingFolder() {
        savingFolders = findViewById(R.id.savingFolders);
        savingFolders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PreferencesActivity.this, ManageFileTypesActivity.class);
                startActivity(intent);
            }
        });
    }

    private void prepareAutostart() {
        backgroundMode = findViewById(R.id.backgroundMode);
        backgroundMode.setTitle(getString(R.string.item_background_mode_title));
        backgroundMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PreferencesActivity.this, AutostartActivity.class);
                startActivity(intent);
            }
        });
    }

    private void prepareTheme() {
        themeDropdown = findViewById(R.id.themeDropdown);
        String[] themes;
        // The third label depends on the platform version, but its index stays 2 either way, which
        // the mode mapping below and the click handler both rely on.
        if (Build.VERSION.SDK_INT < 29) { // -> MODE_NIGHT_AUTO_BATTERY
            themes = new String[]{getString(R.string.theme_light), getString(R.string.theme_dark), getString(R.string.theme_battery)};
        } else { // -> MODE_NIGHT_FOLLOW_SYSTEM
            themes = new String[]{getString(R.string.theme_light), getString(R.string.theme_dark), getString(R.string.theme_system)};
        }
        themeAdapter = new ArrayAdapter<>(this, R.layout.dropdown_menu_item, themes);
        int defaultMode = AppCompatDelegate.getDefaultNightMode();
        // Maps the current mode to a label: MODE_NIGHT_YES shows item 1, MODE_NIGHT_NO item 0, and
        // any other mode shows item 2.
        switch (defaultMode) {
            case AppCompatDelegate.MODE_NIGHT_YES:
                themeDropdown.setText(themeAdapter.getItem(1));
                break;
            case AppCompatDelegate.MODE_NIGHT_NO:
                themeDropdown.setText(themeAdapter.getItem(0));
                break;
            default:
                themeDropdown.setText(themeAdapter.getItem(2));
                break;
        }
        themeDropdown.setAdapter(themeAdapter);
        themeDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the themes array order: 0 light, 1 dark, 2 the
                // version-dependent third choice.
                switch (position) {
                    case 0:
                        Utils.SelectTheme(PreferencesActivity.this, AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                    case 1:
                        Utils.SelectTheme(PreferencesActivity.this, AppCompatDelegate.MODE_NIGHT_YES);
                        break;
                    default:
                        if (Build.VERSION.SDK_INT < 29) { // -> MODE_NIGHT_AUTO_BATTERY
                            Utils.SelectTheme(PreferencesActivity.this, AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                        } else { // -> MODE_NIGHT_FOLLOW_SYSTEM
                            Utils.SelectTheme(PreferencesActivity.this, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        }
                        break;
                }
            }
        });
    }

    private void prepareAbout() {
        about = findViewById(R.id.about);
        about.setTitle(getString(R.string.item_about_catchapp, getString(R.string.app_name)));
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PreferencesActivity.this, PreferenceAboutActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Name and port are saved independently, so an invalid name does not stop a valid port from
     * being saved.
     */
    private void save() {
        trySaveName();
        trySavePort();
    }

    private void trySaveName() {
        // The null checks cover save being called before prepare has bound the fields.
        if(name != null && name.getText() != null) {
            String nameStr = name.getText().toString();
            // A non-null result means the name is invalid, and the stored name is left as it was.
            if(CoreUtils.validateDeviceName(this, nameStr) == null) {
                Settings.setDeviceName(this, nameStr);
            }
        }
    }

    private void trySavePort() {
        if(port != null && port.getText() != null) {
            String portStr = port.getText().toString();
            if(CoreUtils.validatePort(this, portStr) == null) {
                // Only text that validatePort accepted reaches parseInt.
                int portInt = Integer.parseInt(portStr);
                // Writing and re-initialising are skipped when the port is unchanged: with 5000
                // stored and 5000 typed nothing happens, while 5001 is stored and the library
                // re-initialised.
                if(Settings.getPort(this) != portInt) {
                    Settings.setPort(this, portInt);
                    CatchApplication.getCallbackHandler().ReInitLib();
                }
            }
        }
    }
}
