// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.api.i18n;

import java.util.Locale;

/** Looks up the texts of the user interface. */
public interface Translator {

    /** The text of {@code key} in {@code locale}, or the key itself where none is known. */
    String translate(Locale locale, String key);
}
