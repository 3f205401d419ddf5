/*
 * Tests the resource manager through its checks and activator calls, against one Felix framework
 * shared by the whole class. Each test sets its settings as prefixed system properties and manages
 * a fresh bundle with requirements parsed from a properties string. Threads and sockets are
 * started or opened only after the check allows them. tearDown closes every manager, interrupts
 * every thread and clears the settings, so nothing carries into the next test.
 */
package com.ibm.osg.smf.resman.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.osg.smf.resman.example.ResmanExample;
import com.ibm.oti.vm.MemorySpace;
import com.ibm.pvc.resman.ResourceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;

/**
 * Plays the framework and the VM as the example does, with real bundles from an embedded Felix.
 */
public class BundleResourceManagerTest {
    /**
     * Every setting key starts with this prefix. set adds it, and tearDown clears each system
     * property that carries it, since those override resman.properties.
     */
    private static final String PREFIX = "com.ibm.osg.smf.resman.";

    @ClassRule
    public static TemporaryFolder storage = new TemporaryFolder();
    private static Framework framework;
    /**
     * Gives each installed bundle a new location, because installing a location twice gives back
     * the same bundle.
     */
    private static int bundles;

    /**
     * Null at the start of each test, since JUnit makes a new instance per test. Settings are read
     * when a SystemResourceManager is built, so tests that change them set this back to null.
     */
    private SystemResourceManager resman;
    private Bundle bundle;
    private List managers = new ArrayList();
    private List threads = new ArrayList();
    // the bundle holds its sockets: the manager forgets those that are collected
    private List sockets = new ArrayList();

    @BeforeClass
    public static void startFramework() throws Exception {
        framework = ResmanExample.startFramework(storage.getRoot());
    }

    @AfterClass
    public static void stopFramework() throws Exception {
        framework.stop();
        framework.waitForStop(0);
    }

    @After
    public void tearDown() {
        for (Object brm : managers) {
            ((BundleResourceManager)brm).close();
        }
        for (Object t : threads) {
            ((Thread)t).interrupt();
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith(PREFIX)) System.clearProperty(key);
        }
    }

    private static void set(String key, String value) {
        System.setProperty(PREFIX + key, value);
    }

    /** Manages a new bundle with these requirements, under the settings that the test has set. */
    private BundleResourceManager manage(String requirements) throws Exception {
        if (resman == null) resman = new SystemResourceManager();
        bundle = ResmanExample.installBundle(framework.getBundleContext(), "bundle" + ++bundles);
        Properties p = new Properties();
        p.load(new StringReader(requirements));
        BundleResourceManager brm = resman.manage(bundle, p);
        managers.add(brm);
        return brm;
    }

    private MemorySpace bundleSpace(String suffix) {
        return MemorySpace.getMemorySpace("Bundle-" + bundle.getBundleId() + suffix);
    }

    /** Starts a thread of the bundle that waits until interrupted, where the check allows it. */
    private Thread startThread() {
        // Sleeps at most a minute, so a thread left running ends on its own.
        Thread t = new Thread() {
            public void run() {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // ended
                }
            }
        };
        // A refusal throws before start, so a refused thread is neither started nor recorded.
        resman.checkThreadCreation(bundle, t, t.getThreadGroup());
        t.start();
        threads.add(t);
        return t;
    }

    private Socket openSocket() throws IOException {
        Socket s = new Socket();
        resman.checkSocketCreation(bundle, s, "localhost", 0);
        sockets.add(s);
        return s;
    }

    private static void write(File f, int bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[bytes]);
        out.close();
    }

    /**
     * Records the thread and memory space that start ran in. Setting failure makes start throw it,
     * and setting hang makes start take a bundle thread and then sleep past any short timeout.
     */
    private class Recorder implements BundleActivator {
        Thread thread;
        MemorySpace space;
        Exception failure;
        boolean hang;
        boolean stopped;

        public void start(BundleContext bc) throws Exception {
            thread = Thread.currentThread();
            space = MemorySpace.getCurrentMemorySpace();
            if (failure != null) throw failure;
            if (hang) {
                startThread();
                Thread.sleep(60000);
            }
        }

        public void stop(BundleContext bc) {
            stopped = true;
        }
    }

    @Test
    public void managesBundleInItsOwnMemorySpace() throws Exception {
        set("enabled", "TRUE");
        manage("");
        assertNotNull(bundleSpace(""));
    }

    @Test
    public void refusesThreadsPastTheLimit() throws Exception {
        manage("Threads=2");
        startThread();
        startThread();
        assertThrows(ResourceException.class, this::startThread);
    }

    @Test
    public void refusesSocketsPastTheLimit() throws Exception {
        manage("Sockets=1");
        openSocket();
        assertThrows(IOException.class, this::openSocket);
    }

    @Test
    public void countsEntriesAtEveryDepthAndRefusesOnlyAboveTheLimit() throws Exception {
        manage("Files=1");
        File dir = bundle.getDataFile("dir");
        // After mkdir the data folder holds one entry, dir, which is at the limit of 1 but not
        // above it, so checking a is allowed even though a is never written. b inside dir makes
        // two entries, so the same check is then refused.
        resman.checkWrite(bundle, dir, 0);
        dir.mkdir();
        resman.checkWrite(bundle, bundle.getDataFile("a"), 10);
        write(new File(dir, "b"), 10);
        assertThrows(IOException.class, () -> resman.checkWrite(bundle, bundle.getDataFile("a"), 10));
    }

    @Test
    public void quotaAddsWritesToTheSameFileAndRecountsForAnother() throws Exception {
        manage("Quota=500");
        File a = bundle.getDataFile("a");
        File c = bundle.getDataFile("c");
        // Only a is checked; c is written unchecked, so only a recount of the folder would see its
        // 300 bytes.
        resman.checkWrite(bundle, a, 300);
        write(a, 300);
        write(c, 300);
        // a recount would see c's bytes and refuse
        resman.checkWrite(bundle, a, 100);
        // The running total for a is 300 plus 100, that is 400, and 150 more makes 550, above 500.
        assertThrows(IOException.class, () -> resman.checkWrite(bundle, a, 150));
        // the refused bytes are not kept
        resman.checkWrite(bundle, a, 100);
        // the cached total would refuse; the recount sees that c is gone
        c.delete();
        // A new file brings a recount. a still holds 300 bytes on disk, so 301 fits where the
        // cached 501 would not.
        resman.checkWrite(bundle, bundle.getDataFile("b"), 1);
    }

    @Test
    public void limitsTakeTheOverrideThenTheRequirementThenTheDefault() throws Exception {
        set("threads.bundle.max", "1");
        set("sockets.bundle.max.default", "1");
        manage("Threads=5\nSockets=many");
        // Threads=5 yields to the override of 1. Checking a BundleActivatorThread is expected not
        // to use up that one thread, so the first bundle thread is still allowed. Sockets=many is
        // not a number, so the default of 1 holds.
        resman.checkThreadCreation(bundle,
                new BundleActivatorThread(null, null, null, BundleActivatorThread.START, 5, null), null);
        startThread();
        assertThrows(ResourceException.class, this::startThread);
        openSocket();
        assertThrows(IOException.class, this::openSocket);
    }

    @Test
    public void startsActivatorInItsThreadOnlyWithManagement() throws Exception {
        Recorder r = new Recorder();
        // Without management enabled, start is expected to run in the calling thread, in no memory
        // space.
        manage("").startBundleActivator(r, null);
        assertSame(Thread.currentThread(), r.thread);
        assertNull(r.space);

        set("enabled", "true");
        set("threads.bundle.start.priority", "7");
        // Forces a new SystemResourceManager, which reads the enabled flag and priority just set.
        resman = null;
        manage("").startBundleActivator(r, null);
        assertTrue(r.thread instanceof BundleActivatorThread);
        assertEquals(7, r.thread.getPriority());
        assertSame(bundleSpace(""), r.space);
    }

    @Test
    public void stopEndsThreadsAndClosesSockets() throws Exception {
        set("enabled", "true");
        BundleResourceManager brm = manage("Threads=1\nSockets=1");
        Thread t = startThread();
        Socket s = openSocket();
        Recorder r = new Recorder();
        // stop itself is expected to end the bundle's thread and close its socket, not just call
        // the activator.
        brm.stopBundleActivator(r, null);
        assertTrue(r.stopped);
        t.join(1000);
        assertFalse(t.isAlive());
        assertTrue(s.isClosed());
    }

    @Test
    public void closeReleasesAllAndUnmanagesOnce() throws Exception {
        set("enabled", "true");
        BundleResourceManager brm = manage("Threads=1\nSockets=1");
        Thread t = startThread();
        Socket s = openSocket();
        brm.close();
        t.join(1000);
        assertFalse(t.isAlive());
        assertTrue(s.isClosed());
        assertNull(bundleSpace(""));
        // A second close is expected not to fail.
        brm.close();
        // not managed: no limits
        startThread();
        startThread();
    }

    @Test
    public void activatorFailuresAndTimeout() throws Exception {
        set("enabled", "true");
        set("threads.bundle.start.timeout", "200");
        BundleResourceManager brm = manage("Threads=1");
        Recorder r = new Recorder();
        r.failure = new BundleException("refused");
        // A BundleException from start comes back unchanged; any other exception comes back
        // wrapped as the cause of one.
        assertSame(r.failure, assertThrows(BundleException.class, () -> brm.startBundleActivator(r, null)));
        r.failure = new IllegalStateException();
        assertSame(r.failure, assertThrows(BundleException.class, () -> brm.startBundleActivator(r, null)).getCause());
        r.failure = null;
        r.hang = true;
        try {
            // With a 200 ms timeout the hanging start fails. The thread it started, the first one
            // recorded, is expected to be ended.
            assertThrows(BundleException.class, () -> brm.startBundleActivator(r, null));
            Thread t = (Thread)threads.get(0);
            t.join(1000);
            assertFalse(t.isAlive());
        } finally {
            // The timed-out start keeps sleeping in its own thread until it is interrupted here.
            r.thread.interrupt();
            r.thread.join();
        }
    }

    @Test
    public void memorySpacesTakeALetterTheBundlesSizesOrAUserSpace() throws Exception {
        set("enabled", "true");
        set("memoryspace.user", "2");
        set("memoryspace.user.default", "2");
        resman = new SystemResourceManager();
        // With no requirement the bundle gets User-2, the configured default. UserMemorySpace=1
        // gives User-1, and 9, out of range, also gives User-1.
        assertSame(resman.getUserMemorySpace(2), manage("").getMemorySpace());
        assertSame(resman.getUserMemorySpace(1), manage("UserMemorySpace=1").getMemorySpace());
        assertSame(resman.getUserMemorySpace(1), manage("UserMemorySpace=9").getMemorySpace());
        ((BundleResourceManager)managers.get(0)).close();
        // Closing a manager keeps its user space, which other bundles share.
        assertNotNull(MemorySpace.getMemorySpace("User-2"));

        System.clearProperty(PREFIX + "memoryspace.user");
        resman = null;
        // A size of 0 makes space creation fail. This manage call still sets resman and bundle,
        // which the next lines reuse.
        assertThrows(BundleException.class, () -> manage("NewSpaceSize=0"));
        managers.add(resman.manage(bundle, new Properties()));
        managers.add(resman.manage(bundle, new Properties()));
        // When the same bundle is managed twice, the later space is expected to take the name with
        // the suffix a.
        assertNotNull(bundleSpace("a"));
        set("memoryspace.default.enforced", "True");
        // With enforced defaults, the zero sizes asked for are expected not to make creation fail.
        manage("NewSpaceSize=0\nOldSpaceSize=0");
    }
}
