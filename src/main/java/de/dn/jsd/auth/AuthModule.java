package de.dn.jsd.auth;

import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.api.registry.ModuleContext;

/**
 * Module of the authentication screens.
 *
 * <p>Registers the translations used by the auth screens.
 */
public final class AuthModule implements JsdModule {

    @Override
    public String moduleId() {
        return "jsd.auth";
    }

    @Override
    public void register(ModuleContext context) {
        // The auth screens look up their jsd.auth.* keys in this bundle.
        context.addTranslations("de.dn.jsd.auth.i18n.messages");
    }
}
