/*
 * Declares what the framework may ask of a bundle's resource manager: the bundle, its memory space
 * and its requirements, and running the activator's start or stop, either of which may throw any
 * exception.
 */
package com.ibm.pvc.resman;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The resource manager that the framework holds for each bundle.
 */
public interface BundleResourceManager {
    Bundle getBundle();

    MemorySpaceReference getMemorySpace();

    Dictionary getResourceRequirements();

    void startBundleActivator(BundleActivator ba, BundleContext bc) throws Exception;

    void stopBundleActivator(BundleActivator ba, BundleContext bc) throws Exception;
}
