/*
 * Callback that receives a ComponentActivity through onActivity.
 */
package app.activity;

import androidx.activity.ComponentActivity;

public interface ActivityCallback {
    void onActivity(ComponentActivity activity);
}
