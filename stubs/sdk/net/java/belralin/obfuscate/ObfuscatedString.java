// Stand-in for the outside library that decodes the app's hidden strings. It never decodes: each value gives a
// stable placeholder made from its data, so hidden addresses stay unreachable.
package net.java.belralin.obfuscate;

import java.util.Arrays;

public final class ObfuscatedString {
    private final long[] obfuscated;

    public ObfuscatedString(long[] obfuscated) {
        this.obfuscated = obfuscated.clone();
    }

    @Override
    public String toString() {
        return "hidden-" + Integer.toHexString(Arrays.hashCode(obfuscated));
    }
}
