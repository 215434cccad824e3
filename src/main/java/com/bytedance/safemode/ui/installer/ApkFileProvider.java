package com.bytedance.safemode.ui.installer;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bytedance.safemode.empty.EmptyContentProvider;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the APK files under the cache dir's "apk" folder, read-only, to the installer. It stores
 * nothing else.
 */
public class ApkFileProvider extends EmptyContentProvider {
    private static final String APK_DIR_NAME = "apk";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final File file = new File(new File(getContext().getCacheDir(), APK_DIR_NAME), uri.getLastPathSegment());
        // The requested mode is ignored: even "rw" gets a read-only descriptor, as RedirectTest
        // checks.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the APK MIME type, whether or not the file exists.
        return APK_MIME_TYPE;
    }
}
