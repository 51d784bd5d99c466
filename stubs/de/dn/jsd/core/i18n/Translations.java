// Stand-in of the framework's host, written from the auth module's calls.
package de.dn.jsd.core.i18n;

import de.dn.jsd.api.i18n.Translator;
import de.dn.jsd.api.registry.ModuleContext;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's translator: it looks keys up in the bundles that modules added while registering. */
public final class Translations implements ModuleContext, Translator {

    private final List<String> bundles = new CopyOnWriteArrayList<>();

    @Override
    public void addTranslations(String baseName) {
        bundles.add(baseName);
    }

    @Override
    public String translate(Locale locale, String key) {
        for (String baseName : bundles) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale);
                if (bundle.containsKey(key)) {
                    return bundle.getString(key);
                }
            } catch (MissingResourceException ignored) {
                // A bundle that cannot be found has no text for the key either.
            }
        }
        return key;
    }
}
