package com.jaltatec.wasel.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Copies bundled asset files to the folder where the app keeps its certificate files
 * (cacheDir/Settings.getTempSaveDirName(), as ApplicationManager reads and deletes them).
 */
public class FileUtils {

    /**
     * Copies every file of the asset folder, replacing files of the same name. An asset folder
     * that is missing or empty copies nothing; a failed copy is logged.
     */
    public void copyFolder(Context context, String assetDir) {
        AssetManager assets = context.getAssets();
        // Every asset folder copies into this same folder, so files of the same name from two
        // asset folders overwrite each other.
        File target = new File(context.getCacheDir(), Settings.getTempSaveDirName());
        try {
            String[] names = assets.list(assetDir);
            if (names == null || names.length == 0) {
                return;
            }
            // The result of mkdirs is not checked. A missing folder shows up as the
            // FileOutputStream failing.
            target.mkdirs();
            for (String name : names) {
                // Asset paths use '/', not File.separator. The catch is outside the loop, so the
                // first failing file stops the remaining ones.
                try (InputStream in = assets.open(assetDir + "/" + name);
                     OutputStream out = new FileOutputStream(new File(target, name))) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            Timber.e(e, "copyFolder: %s", assetDir);
        }
    }
}
