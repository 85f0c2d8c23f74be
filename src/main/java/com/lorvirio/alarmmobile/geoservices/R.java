package com.lorvirio.alarmmobile.geoservices;

@SuppressWarnings({"UtilityClassWithoutPrivateConstructor", "ClassWithoutLogger"})
public final class R {
	private R() {
		super();
	}
}
