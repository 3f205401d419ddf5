/*
 * Reads its settings once, in the constructor, from resman.properties, with system properties
 * taking precedence. Only when management is enabled does it open the shared DeathRow space and
 * the numbered user spaces. Each managed bundle gets a BundleResourceManager, kept in a Hashtable
 * keyed by the bundle. The public check methods look the bundle up there and pass the check on, so
 * a bundle that is not managed is never limited.
 */
package com.ibm.osg.smf.resman.impl;

import com.ibm.oti.vm.MemorySpaceException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * The framework's one resource manager: it holds the settings and the shared memory spaces, gives
 * each bundle its BundleResourceManager and hands the VM's checks to it.
 */
public class SystemResourceManager {
    private Properties defaults = new Properties();
    private boolean enabled;
    MemorySpaceWrapper deathRowMemorySpace;
    private MemorySpaceWrapper[] userMemorySpaces = new MemorySpaceWrapper[0];
    private ThreadGroup threadGroup = new ThreadGroup("BundleActivators");
    private Hashtable managers = new Hashtable();

    public SystemResourceManager() throws BundleException {
        InputStream in = getClass().getResourceAsStream("resman.properties");
        // An IOException while reading or closing the file becomes a BundleException with it as
        // cause.
        try {
            try {
                defaults.load(in);
            } finally {
                in.close();
            }
        } catch (IOException ioe) {
            throw new BundleException("Cannot read resman.properties", ioe);
        }
        // Case is ignored, so TRUE or True enables management. Any other value, or none, leaves it
        // off, and then no memory space is opened and every user-space lookup gives null.
        enabled = getProperty("com.ibm.osg.smf.resman.enabled", "false").equalsIgnoreCase("true");
        if (enabled) {
            deathRowMemorySpace = openMemorySpace("DeathRow");
            // A missing or non-numeric count gives -1 and, like 0, opens no user spaces; a count
            // of 2 opens User-1 and User-2.
            int n = getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.user");
            if (n > 0) {
                userMemorySpaces = new MemorySpaceWrapper[n];
                for (int i = 0; i < n; i++) {
                    userMemorySpaces[i] = openMemorySpace("User-" + (i + 1));
                }
            }
        }
    }

    // One VM may see several managers, so a space that it already has is shared.
    private MemorySpaceWrapper openMemorySpace(String id) throws BundleException {
        MemorySpaceWrapper ms = MemorySpaceWrapper.getMemorySpace(id);
        if (ms.isValid()) return ms;
        try {
            // Sizes come from the default settings; where one is missing, -1 is passed on.
            return MemorySpaceWrapper.createMemorySpace(id,
                    getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.default.newspacesize"),
                    getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.default.oldspacesize"));
        } catch (MemorySpaceException mse) {
            throw new BundleException("Cannot create memory space " + id, mse);
        }
    }

    boolean isResourceManagementEnabled() {
        return enabled;
    }

    String getProperty(String key, String def) {
        // Lookup order is the system property, then resman.properties, then def; with the key
        // unset in both, getProperty(key, "false") gives "false".
        return System.getProperty(key, defaults.getProperty(key, def));
    }

    /**
     * -1 where the setting is missing or not a number, which the callers take as no limit.
     */
    int getIntegerProperty(String key) {
        try {
            return Integer.parseInt(getProperty(key, null));
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    MemorySpaceWrapper getUserMemorySpace(int n) {
        // Numbers are 1-based: with two spaces, 2 gives userMemorySpaces[1] and 0 or 3 gives null,
        // as does every n when none were opened.
        return (n < 1 || n > userMemorySpaces.length) ? null : userMemorySpaces[n - 1];
    }

    MemorySpaceWrapper getDefaultUserMemorySpace() {
        return getUserMemorySpace(1);
    }

    void removeMemorySpace(MemorySpaceWrapper ms) throws MemorySpaceException {
        // User spaces are shared by many bundles and are matched only by identity against the
        // wrappers held here; such a space is never destroyed. Any other space is destroyed, and
        // its MemorySpaceException reaches the caller. A null ms fails with NullPointerException.
        for (int i = 0; i < userMemorySpaces.length; i++) {
            if (userMemorySpaces[i] == ms) return;
        }
        ms.destroy();
    }

    ThreadGroup getThreadGroup() {
        return threadGroup;
    }

    void gc() {
        System.gc();
    }

    void writeTrace(Bundle bundle, String msg, Throwable t) {
        Trace.trace(msg);
        if (t != null) t.printStackTrace(System.out);
    }

    File getBundleDataDir(Bundle bundle) {
        return bundle.getDataFile("");
    }

    public BundleResourceManager manage(Bundle bundle, Properties requirements) throws BundleException {
        BundleResourceManager brm = new BundleResourceManager(this, bundle, requirements);
        // Hashtable rejects a null bundle. Managing the same bundle again replaces the earlier
        // manager, so checks reach only the latest one.
        managers.put(bundle, brm);
        return brm;
    }

    void unmanage(Bundle bundle) {
        managers.remove(bundle);
    }

    public void checkThreadCreation(Bundle bundle, Thread t, ThreadGroup tg) {
        // With no manager the check is skipped and the resource is allowed.
        BundleResourceManager brm = (BundleResourceManager)managers.get(bundle);
        if (brm != null) brm.checkThreadCreation(t, tg);
    }

    public void checkSocketCreation(Bundle bundle, Socket s, String name, int port) throws IOException {
        BundleResourceManager brm = (BundleResourceManager)managers.get(bundle);
        if (brm != null) brm.checkSocketCreation(s, name, port);
    }

    public void checkWrite(Bundle bundle, File f, long bytes) throws IOException {
        BundleResourceManager brm = (BundleResourceManager)managers.get(bundle);
        if (brm != null) brm.checkWrite(f, bytes);
    }
}
