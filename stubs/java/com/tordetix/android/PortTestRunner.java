// The host's class-loading setting: Robolectric's runner, set to load the port's javax packages in its sandbox.
package com.tordetix.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, loading the port's own javax packages inside the sandbox as well:
 * Robolectric leaves every javax class outside it, where the Android classes are not set up.
 */
public class PortTestRunner extends RobolectricTestRunner {

	public PortTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new PortConfiguration(new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)));
	}

	static class PortConfiguration extends InstrumentationConfiguration {
		PortConfiguration(Builder b) {
			super(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses,
					b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
					b.packagesToNotInstrument, b.classesToNotInstrumentRegex);
		}

		@Override
		public boolean shouldAcquire(String name) {
			return name.matches("javax\\.(ui|a|io|wireless)\\..*") || super.shouldAcquire(name);
		}

		// a sandbox of this configuration is never shared with one of Robolectric's own
		@Override
		public boolean equals(Object o) {
			return o instanceof PortConfiguration && super.equals(o);
		}

		@Override
		public int hashCode() {
			return super.hashCode() + 1;
		}
	}
}
