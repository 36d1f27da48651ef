package com.drasano.swsidemenu.menuitem;

import android.view.View;

/**
 * An entry of the side menu: its row view, a click listener and a refresh of its shown state.
 */
public interface MenuItem {
    View getView();

    void refresh();

    void setOnClickListener(View.OnClickListener listener);
}
