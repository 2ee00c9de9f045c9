/*
 * Holds the current ComponentActivity in a volatile field, together with a thread-safe set of
 * listeners.
 */
package app.activity;

import androidx.activity.ComponentActivity;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ActivityHolder {
    public final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet<>();
    public volatile ComponentActivity activity;
}
