package com.midario.client.api.util;

import android.graphics.Bitmap;

/**
 * Receives the images that ImageEngine has fetched.
 */
public interface ImageEngineListener {
	void setImage(String url, Bitmap img);
}
