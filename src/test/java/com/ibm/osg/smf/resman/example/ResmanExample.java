/*
 * Runs the resource manager end to end outside its VM. main loads optional requirements, starts a
 * Felix framework in a temporary folder, installs an empty bundle and manages it, then drives the
 * example activator's start and stop through the manager. The activator asks the manager before
 * each thread, socket and file and prints whether each was allowed. report counts the live threads
 * and open sockets at each stage, and end releases what is left before the framework stops.
 */
package com.ibm.osg.smf.resman.example;

import com.ibm.osg.smf.resman.impl.BundleResourceManager;
import com.ibm.osg.smf.resman.impl.SystemResourceManager;
import com.ibm.pvc.resman.ResourceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Plays the framework and the VM for the resource manager: an embedded Felix framework gives a
 * real bundle, which is handed to a SystemResourceManager with the requirements read from the
 * properties file named by the first argument. Its activator starts 4 threads, opens 4 sockets
 * and writes 4 files, each only where the manager's check allows it.
 */
public class ResmanExample {
    public static void main(String[] args) throws Exception {
        Properties requirements = new Properties();
        // With no argument, the bundle is managed with empty requirements.
        if (args.length > 0) {
            InputStream in = new FileInputStream(args[0]);
            try {
                requirements.load(in);
            } finally {
                in.close();
            }
        }
        Framework framework = startFramework(Files.createTempDirectory("resman").toFile());
        try {
            Bundle bundle = installBundle(framework.getBundleContext(), "example");
            SystemResourceManager resman = new SystemResourceManager();
            BundleResourceManager manager = resman.manage(bundle, requirements);
            Activator activator = new Activator(resman);
            // The bundle must have been started, as installBundle does, for getBundleContext to
            // give a context rather than null.
            manager.startBundleActivator(activator, bundle.getBundleContext());
            manager.stopBundleActivator(activator, bundle.getBundleContext());
            activator.report("after stop");
            // close comes after stop, so the two reports show what each step released.
            manager.close();
            activator.report("after close");
            // Without limits the manager tracks nothing, so the example ends what is left itself.
            activator.end();
            activator.report("after the example ends them");
        } finally {
            framework.stop();
            // A timeout of 0 waits with no time limit until the framework has stopped.
            framework.waitForStop(0);
        }
    }

    public static Framework startFramework(File storage) throws BundleException {
        Map config = new HashMap();
        config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
        // The storage folder is cleaned on first init, so bundles left from an earlier run in the
        // same folder are not reinstalled.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new Felix(config);
        framework.start();
        return framework;
    }

    /**
     * Installs and starts a bundle that is a jar with just a manifest, built in memory.
     */
    public static Bundle installBundle(BundleContext bc, String name) throws Exception {
        Manifest mf = new Manifest();
        Attributes attributes = mf.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The jar holds only the manifest, so the bundle has no classes and no activator of its
        // own. Starting it runs nothing, and the example runs its activator through the manager
        // instead.
        new JarOutputStream(out, mf).close();
        // The name serves as the bundle location. Installing a location that is already installed
        // gives back that bundle, so callers pass a new name for each new bundle.
        Bundle bundle = bc.installBundle(name, new ByteArrayInputStream(out.toByteArray()));
        bundle.start();
        return bundle;
    }

    /**
     * Does what a bundle's code would, and calls the manager's checks as the VM would.
     */
    static class Activator implements BundleActivator {
        private SystemResourceManager resman;
        private List threads = new ArrayList();
        private List sockets = new ArrayList();

        Activator(SystemResourceManager resman) {
            this.resman = resman;
        }

        public void start(BundleContext bc) throws Exception {
            Bundle bundle = bc.getBundle();
            for (int i = 1; i <= 4; i++) {
                Thread t = new Thread() {
                    public void run() {
                        try {
                            // Sleeps until interrupted, which keeps the thread alive for the
                            // reports until end or the manager stops it.
                            Thread.sleep(Long.MAX_VALUE);
                        } catch (InterruptedException e) {
                            // ended
                        }
                    }
                };
                try {
                    // The check comes before start, so a refused thread is never started and never
                    // listed.
                    resman.checkThreadCreation(bundle, t, t.getThreadGroup());
                    t.start();
                    threads.add(t);
                    print("thread " + i, null);
                } catch (ResourceException re) {
                    print("thread " + i, re);
                }
            }
            for (int i = 1; i <= 4; i++) {
                // An unconnected socket is enough for the check, which is told localhost and port
                // 0; a refused socket is closed at once and not listed.
                Socket s = new Socket();
                try {
                    resman.checkSocketCreation(bundle, s, "localhost", 0);
                    sockets.add(s);
                    print("socket " + i, null);
                } catch (IOException ioe) {
                    s.close();
                    print("socket " + i, ioe);
                }
            }
            for (int i = 1; i <= 4; i++) {
                File f = bc.getDataFile("file" + i);
                try {
                    // Each file is checked for its 300 bytes before it is written, so a refusal
                    // leaves no file behind.
                    resman.checkWrite(bundle, f, 300);
                    FileOutputStream out = new FileOutputStream(f);
                    out.write(new byte[300]);
                    out.close();
                    print("file " + i, null);
                } catch (IOException ioe) {
                    print("file " + i, ioe);
                }
            }
        }

        /**
         * Does nothing, so any thread or socket gone after stop was ended by the manager.
         */
        public void stop(BundleContext bc) {
        }

        private static void print(String what, Exception refusal) {
            System.out.println(what + (refusal == null ? ": allowed" : ": refused: " + refusal.getMessage()));
        }

        void report(String when) {
            // Counts only what was allowed and listed, so refused threads and sockets never
            // appear.
            int alive = 0;
            for (int i = 0; i < threads.size(); i++) {
                if (((Thread)threads.get(i)).isAlive()) alive++;
            }
            int open = 0;
            for (int i = 0; i < sockets.size(); i++) {
                if (!((Socket)sockets.get(i)).isClosed()) open++;
            }
            System.out.println(when + ": " + alive + " threads alive, " + open + " sockets open");
        }

        void end() throws Exception {
            // Joins each interrupted thread, so the next report sees it ended.
            for (int i = 0; i < threads.size(); i++) {
                ((Thread)threads.get(i)).interrupt();
                ((Thread)threads.get(i)).join();
            }
            for (int i = 0; i < sockets.size(); i++) {
                ((Socket)sockets.get(i)).close();
            }
        }
    }
}
