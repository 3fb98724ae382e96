/*
 * Loads the app's PlotConfiguration from a plotconfig.json asset. readConfigBytes picks the folder
 * by probing Resources, then www, then the asset root, and reads the whole file under a relaxed
 * StrictMode policy. loadConfiguration then parses it as UTF-8 JSON. A missing file, a read error
 * or malformed JSON is logged and yields null.
 */
package com.calravik.retail.android.internal.di;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.calravik.retail.android.PlotConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigLoader {

	/**
	 * Only an entry named plotconfig.json directly inside path counts; a path with no entries
	 * returns false.
	 */
	public static boolean hasAsset(AssetManager am, String path) throws IOException {
		String[] assets = am.list(path);
		for (String asset : assets) {
			if ("plotconfig.json".equals(asset)) {
				return true;
			}
		}
		return false;
	}

	public static byte[] readConfigBytes(Context ctx) throws IOException {
		byte[] dataContent = null;
		InputStream is;
		AssetManager am = ctx.getAssets();
		
		// Temporarily allow disk reads on the current thread while reading the asset.
		StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskReads();
		try {
			if (hasAsset(am, "Resources")) {
				is = am.open("Resources/plotconfig.json");
			} else if (hasAsset(am, "www")) {
				is = am.open("www/plotconfig.json");
			} else {
				is = am.open("plotconfig.json");
			}
	
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
			try {
				// Reads in 512-byte chunks until read returns -1, appending only the bytes
				// actually read each time.
				byte[] data = new byte[512];
				int nRead;
				while ((nRead = is.read(data)) >= 0) {
					buffer.write(data, 0, nRead);
				}
			} finally {
				is.close();
			}
	
			dataContent = buffer.toByteArray();
		} finally {
			StrictMode.setThreadPolicy(originalPolicy);
		}

		return dataContent;
	}

	public static PlotConfiguration loadConfiguration(Context context) {
		PlotConfiguration config = null;
		try {
			int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
			byte[] content = readConfigBytes(context);
			// Decoded as UTF-8 whatever the platform default charset is.
			String json = new String(content, "UTF-8");

			config = new PlotConfiguration(new JSONObject(json));
		} catch (JSONException ex) {
			Log.e("PLOT", "Invalid JSON format in configuration file", ex);
		} catch (FileNotFoundException ex) {
			Log.w("PLOT", "No configuration file found, please add a file named 'plotconfig.json' to your assets folder containing your configuration", ex);
		} catch (IOException e) {
			Log.e("PLOT", "Failed to read configuration file", e);
		} finally {
			// Request a garbage collection on Android versions before 5.0.
			if (Build.VERSION.SDK_INT < 21) {
				try {
					Runtime.getRuntime().gc();
				} catch (Throwable ignored) {
				}
			}
		}
		return config;
	}
}
