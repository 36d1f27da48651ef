package com.drasano.swsidemenu.menuitem;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * A menu row with a switch. It keeps the switch's state and reports each change to the listener;
 * a click on the row flips the switch.
 */
public class ToggleMenuItem extends BaseMenuItem {
    private final Switch toggle;
    private boolean isOn;

    public ToggleMenuItem(Context context, String title, int iconRes, boolean isOn,
                          final CompoundButton.OnCheckedChangeListener listener) {
        super(context, title, iconRes);
        this.isOn = isOn;
        toggle = new Switch(context);
        toggle.setChecked(isOn);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ToggleMenuItem.this.isOn = isChecked;
                listener.onCheckedChanged(buttonView, isChecked);
            }
        });
        row.addView(toggle);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle.toggle();
            }
        });
    }

    /** Sets the switch to the state held. */
    @Override
    public void refresh() {
        toggle.setChecked(isOn);
    }
}
