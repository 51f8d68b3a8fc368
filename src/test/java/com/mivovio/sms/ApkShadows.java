package com.mivovio.sms;

import android.content.pm.SigningInfo;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Android's part for reading a real APK's v2 signature under Robolectric. */
public class ApkShadows {
    /** Plain reads: Android's memory-mapped APK reader needs a class the JDK keeps private. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class Incremental {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
    }

    /** SigningInfo's own getters instead of Robolectric's shadow fields. */
    @Implements(SigningInfo.class)
    public static class RealSigningInfo {}
}
