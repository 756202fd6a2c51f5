/*
 * Builds the settings screen from the stored preferences and writes each change straight back
 * through SaveValue. The edge radio group stores the position of the checked id in EDGE_IDS as the
 * direction. The toggle starts or stops CatService. Switching on first needs the overlay grant
 * from Android M on; without it, the toggle is unchecked again and the system grant screen opens
 * instead. A started service receives the saved edge in the "bundle.cat_edge" extra.
 */
package com.melvelio.goatonscreen.animation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

/**
 * Launcher screen: shows the saved settings and switches the fish overlay (CatService) on and off.
 */
public class MainActivity extends Activity {
    /**
     * The position in this array is the stored direction (0 left, 1 right, 2 bottom, 3 top).
     * getDirection() indexes it directly, so stored values must stay within 0..3.
     */
    static final int[] EDGE_IDS = {R.id.edge_left, R.id.edge_right, R.id.edge_bottom, R.id.edge_top};
    SaveValue saveValue;
    ToggleButton toggleFish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        saveValue = new SaveValue(getApplicationContext());

        RadioGroup radioEdge = findViewById(R.id.radio_edge);
        // The saved edge is checked before the listener is set, so restoring it writes nothing
        // back.
        radioEdge.check(EDGE_IDS[saveValue.getDirection()]);
        radioEdge.setOnCheckedChangeListener((group, checkedId) -> {
            for (int edge = 0; edge < EDGE_IDS.length; edge++) {
                if (EDGE_IDS[edge] == checkedId) saveValue.setKeyDirection(edge);
            }
        });

        CheckBox checkSound = findViewById(R.id.check_sound);
        checkSound.setChecked(saveValue.getPlaySound());
        checkSound.setOnCheckedChangeListener((button, checked) -> saveValue.setPlaySound(checked));

        CheckBox checkIcon = findViewById(R.id.check_icon);
        checkIcon.setChecked(saveValue.getShowIcon());
        checkIcon.setOnCheckedChangeListener((button, checked) -> saveValue.setShowIcon(checked));

        toggleFish = findViewById(R.id.toggle_fish);
        // The saved state is restored before the listener exists, so opening the screen with the
        // fish saved as on starts no service.
        toggleFish.setChecked(saveValue.getOnOff());
        toggleFish.setOnCheckedChangeListener((button, checked) -> {
            if (checked) fishOn();
            else fishOff();
        });
    }

    private void fishOn() {
        // Drawing over other apps needs the user's grant from Android M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            // The listener is already registered, so this call runs fishOff, which saves off and
            // asks to stop the service before the grant screen opens.
            toggleFish.setChecked(false);
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        saveValue.setONoff(true);
        saveValue.setServiceRunning(true);
        Intent intent = new Intent(this, CatService.class);
        // The radio listener has already saved the edge, so the stored direction is the one the
        // user picked last.
        intent.putExtra("bundle.cat_edge", saveValue.getDirection());
        startService(intent);
    }

    private void fishOff() {
        saveValue.setONoff(false);
        saveValue.setServiceRunning(false);
        stopService(new Intent(this, CatService.class));
    }
}
