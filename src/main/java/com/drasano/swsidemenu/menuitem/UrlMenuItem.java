package com.drasano.swsidemenu.menuitem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * A menu row that opens a link in the browser when clicked.
 */
public class UrlMenuItem extends BaseMenuItem {
    public UrlMenuItem(Context context, String title, int iconRes, final String url) {
        super(context, title, iconRes);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
