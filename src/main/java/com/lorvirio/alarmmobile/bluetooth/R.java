package com.lorvirio.alarmmobile.bluetooth;

public final class R {
    private R() {}
}
