/*
 * Returns Picasso's shared instance, built from the application context so that no activity is
 * held.
 */
package com.inmobi;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Gives the Picasso instance that images are fetched through.
 */
public final class ImageLoader {
    public static Picasso getPicasso(Context context) {
        return Picasso.with(context.getApplicationContext());
    }
}
