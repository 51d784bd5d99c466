// Stand-in of the framework, written from the auth module's calls.
package de.dn.jsd.api.registry;

/** A module that the host finds through {@link java.util.ServiceLoader} and registers. */
public interface JsdModule {

    /** The module's unique id. */
    String moduleId();

    /** Adds what the module brings to the host. */
    void register(ModuleContext context);
}
