package com.drasano.swsidemenu;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.drasano.swsidemenu.menuitem.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A side panel laid over the activity's content at the left. A trigger view opens and closes it;
 * it lists the views of the added menu items, top to bottom.
 */
public class SideMenu {
    /** Called each time the panel opens. */
    public interface OnOpenListener {
        void onOpen();
    }

    private final LinearLayout panel;
    private final List<MenuItem> items = new ArrayList<>();
    private OnOpenListener onOpenListener;

    public SideMenu(Activity activity) {
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xEE222222);
        panel.setVisibility(View.GONE);
        int width = (int) (240 * activity.getResources().getDisplayMetrics().density);
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(panel, new FrameLayout.LayoutParams(width,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    /** A click on the trigger opens the panel if closed, else closes it. */
    public void setTrigger(View trigger) {
        trigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panel.getVisibility() == View.VISIBLE) {
                    panel.setVisibility(View.GONE);
                } else {
                    panel.setVisibility(View.VISIBLE);
                    if (onOpenListener != null) {
                        onOpenListener.onOpen();
                    }
                }
            }
        });
    }

    public void addItem(MenuItem item) {
        items.add(item);
        panel.addView(item.getView());
    }

    /** Makes each item's view show its current state. */
    public void refresh() {
        for (MenuItem item : items) {
            item.refresh();
        }
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }
}
