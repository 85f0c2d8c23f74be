/**
 * Declares this package and its parameters non-null by default, using the JSR 305 annotations.
 */
@Nonnull
@ParametersAreNonnullByDefault
package net.java.belralin.obfuscate;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
