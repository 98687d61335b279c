/*
 * Holds the JVM's default locale, read once when this class is loaded.
 */
package org.peltevia.constant;

import java.util.Locale;

public final class Constant {
    public static final Locale SYSTEM_LOCALE = Locale.getDefault();
}
