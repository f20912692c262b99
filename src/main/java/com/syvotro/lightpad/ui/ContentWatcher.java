package com.syvotro.lightpad.ui;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;

/**
 * This class provides an easy way to register and unregister for changes
 * to provider content. The provider URI for the watched content is
 * specified during construction. Unlike the Android-provided ContentObserver,
 * this class enforces the notification is provided on the UI thread.
 */
public class ContentWatcher {

    /** The activity to notify of content watch events */
    private final Activity activity;

    /** The URI specifying the content to be watched */
    private final Uri uri;

    /** Listener to be notified of changes on the content URI */
    private ContentObserver observer;

    /** True if currently registered for watching the content */
    private boolean registered = false;

    /**
     * Construct a new ContentWatcher instance
     * @param activity Activity to be notified on the UI thread
     * @param uri Content provider URI
     * @param listener Listener to be notified on Changes to the URI
     */
    public ContentWatcher(final Activity activity, final Uri uri,
            final RefreshListener listener) {
        // Notifications are delivered through this activity's runOnUiThread. The resolver used for
        // registration also comes from it.
        this.activity = activity;
        this.uri = uri;

        // Create our wrapper observer on instantiation
        observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // With a null Handler, onChange arrives on a binder thread, so the listener call
                // is posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // refresh runs while holding this watcher's lock, so register or
                        // unregister on another thread waits until it returns.
                        synchronized (ContentWatcher.this) {
                            listener.refresh();
                        }
                    }
                });
            }
        };
        // Registered as soon as it is constructed, so a first register() call afterwards does
        // nothing.
        register();
    }

    /**
     * Safe to call repeatedly: the resolver is only touched when currently registered.
     */
    public void unregister() {
        synchronized (this) {
            if (registered) {
                activity.getContentResolver().unregisterContentObserver(observer);
            }
            registered = false;
        }
    }

    /**
     * Idempotent. Pairs with unregister across pause and resume.
     */
    public void register() {
        synchronized (this) {
            if (!registered) {
                // notifyForDescendants is false, so only changes to this exact URI are reported,
                // not to paths below it.
                activity.getContentResolver().registerContentObserver(uri, false, observer);
            }
            registered = true;
        }
    }



    /**
     * Class to be notified when the associated content changes
     */
    public interface RefreshListener {
        /**
         * Called to refresh the user interface
         */
        public void refresh();
    }


}
