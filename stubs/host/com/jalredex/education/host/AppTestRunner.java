/*
 * The host: Robolectric plays Android for the start and the tests. Every class runs on this runner, so that
 * Apache HttpClient's classes come from httpclient and not from android-all's old copies, and the JNI encoder is
 * bound once, to the app class loader.
 */
package com.jalredex.education.host;

import com.jalredex.education.weex.medialoader.pcmmp3.PcmMp3EncodeNative;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass(PcmMp3EncodeNative.class.getName())
                .build();
    }
}
