/*
 * Test host stand-in: Robolectric's runner, made to load android.view.IWindowManager from the
 * project (stubs/main) instead of Android's own, which lacks the device's rotation calls.
 */
package com.motorola.aonlt.env;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AonLTTestRunner extends RobolectricTestRunner {
    public AonLTTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Robolectric then loads this class unshadowed from the parent class loader, outside the
        // sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("android.view.IWindowManager")
                .build();
    }
}
