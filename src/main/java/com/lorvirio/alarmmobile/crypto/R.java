package com.lorvirio.alarmmobile.crypto;

@SuppressWarnings({"UtilityClassWithoutPrivateConstructor", "UtilityClassWithoutPrivateConstructor", "ClassWithoutLogger"})
public final class R {
	private R() {
		super();
	}
}
