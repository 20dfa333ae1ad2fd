package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a worker thread between onPreExecute (UI thread) and onPostExecute
 * (posted on the main looper).
 */
public abstract class BackgroundTask<T> {
    protected void onPreExecute() {}

    protected abstract T doInBackground();

    protected void onPostExecute(T result) {}

    public void execute(Activity activity) {
        activity.runOnUiThread(() -> {
            onPreExecute();
            new Thread(() -> {
                T result = doInBackground();
                new Handler(Looper.getMainLooper()).post(() -> onPostExecute(result));
            }).start();
        });
    }
}
