// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.api.registry;

/** What a {@link JsdModule} may add to the host while it registers. */
public interface ModuleContext {

    /** Adds the resource bundle {@code baseName} to the host's translations. */
    void addTranslations(String baseName);
}
