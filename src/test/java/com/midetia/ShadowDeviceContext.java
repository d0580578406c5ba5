package com.midetia;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Supplies what an installed app has on a device and Robolectric leaves out: a native library
 * directory, which SoLoader reads when MainApplication starts it, and the process name, by which
 * WorkManager knows it runs in the app's main process.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowDeviceContext extends ShadowContextImpl {
    @RealObject private Context context;

    @Implementation
    protected ApplicationInfo getApplicationInfo() {
        ApplicationInfo info = reflector(ContextImplReflector.class, context).getApplicationInfo();
        if (info != null && info.nativeLibraryDir == null) {
            File directory = new File(System.getProperty("java.io.tmpdir"), "midetia-native-libs");
            directory.mkdirs();
            info.nativeLibraryDir = directory.getAbsolutePath();
        }
        if (info != null && info.processName == null) info.processName = info.packageName;
        return info;
    }

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface ContextImplReflector {
        @Direct
        ApplicationInfo getApplicationInfo();
    }
}
