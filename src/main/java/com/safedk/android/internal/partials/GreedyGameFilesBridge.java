/*
 * Opens file streams on the caller's behalf and reports each one, with its path and a fixed
 * package tag, to CreativeInfoManager. Output streams are handed back in whatever form
 * CreativeInfoManager returns, while input streams are only announced and returned as opened.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class GreedyGameFilesBridge {

    /**
     * The real stream is opened first, so a missing or unwritable file throws
     * FileNotFoundException before anything is reported. The caller gets the result of
     * wrapFileOutputStream, which need not be the stream created here.
     */
    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {

        Logger.d("GreedyGameFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GreedyGameFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");

        FileOutputStream os = new FileOutputStream(file);

        return CreativeInfoManager.wrapFileOutputStream("com.greedygame.android", file.getPath(), os);
    }

    /**
     * Unlike the output path, the opened stream is returned unchanged, and CreativeInfoManager is
     * only notified of it along with the path string.
     */
    public static FileInputStream fileInputStreamCtor(String path) throws FileNotFoundException {
        Logger.d("GreedyGameFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GreedyGameFilesBridge;->fileInputStreamCtor(Ljava/lang/String;)Ljava/io/FileInputStream;");

        FileInputStream is = new FileInputStream(path);

        CreativeInfoManager.onFileInputStreamOpened("com.greedygame.android", is, path);

        return is;
    }
}
