/*
 * Builds the app-permissions page. It inflates the layout, fills the shared title bar with the
 * page title, and turns the generic permission row into a text-only row with title, hint and
 * description. Both the back button and the row get a PermissionsClickListener; the integer
 * argument tells them apart (0 for back, 1 for the row). getPageName supplies the fixed page key
 * "app_permissions" to BaseActivity.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velriria.funaudio.cosyvoice.R;

/**
 * 应用权限页。
 */
public final class AppPermissionsActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_permissions);

        // Settings page title bar
        View titleBar = findViewById(R.id.title_bar);
        ImageView backButton = titleBar.findViewById(R.id.back_button);
        // Action code 0 marks the back button for the shared listener.
        backButton.setOnClickListener(new PermissionsClickListener(this, 0));

        TextView titleText = titleBar.findViewById(R.id.title_text);
        titleText.setText(getString(R.string.about_permissions_title));
        
        // 权限条目
        View namesTitleView = findViewById(R.id.permission_setting);
        ImageView namesTitleImage = namesTitleView.findViewById(R.id.item_icon);
        // The row layout is reused from other settings rows; this page hides its icon and shows
        // text only.
        namesTitleImage.setVisibility(View.GONE);
        TextView namesTitleText = namesTitleView.findViewById(R.id.title_text);
        namesTitleText.setText(getString(R.string.about_permissions_row_title));

        TextView hintText = namesTitleView.findViewById(R.id.item_hint);
        hintText.setText(getString(R.string.about_permissions_row_hint));
        // Hint and description start hidden in the reused row layout, so each must be made visible
        // after its text is set.
        hintText.setVisibility(View.VISIBLE);

        TextView descText = namesTitleView.findViewById(R.id.item_desc);
        descText.setText(getString(R.string.about_permissions_row_desc));
        descText.setVisibility(View.VISIBLE);

        // Action code 1 marks the permission row.
        namesTitleView.setOnClickListener(new PermissionsClickListener(this, 1));

    }

    @Override
    public final String getPageName() {
        return "app_permissions";
    }
}
