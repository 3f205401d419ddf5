/*
 * Enforces per-bundle resource limits and runs a bundle's activator under them. Construction sets
 * up a memory space when management is enabled, either created for the bundle or a shared numbered
 * user space, and empty weak maps for tracking threads and sockets. The check methods are called
 * before a thread starts, a socket opens or a file write, and they refuse by throwing once a limit
 * from getResourceLimit is reached; -1 means unlimited. startBundleActivator and
 * stopBundleActivator run the activator on a timed thread or in the bundle's memory space, and
 * close() releases everything and unmanages the bundle.
 */
package com.ibm.osg.smf.resman.impl;

import com.ibm.oti.vm.MemorySpaceException;
import com.ibm.pvc.resman.MemorySpaceReference;
import com.ibm.pvc.resman.ResourceException;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Properties;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class BundleResourceManager implements com.ibm.pvc.resman.BundleResourceManager, ResmanConstants {
    private Bundle bundle;      
    private SystemResourceManager resman; 
    private Properties resourceRequirements;
    private MemorySpaceWrapper memorySpace;
    /**
     * Keys are the bundle's tracked threads and values are always null; weak keys let collected
     * threads drop out, so size() counts only threads still reachable.
     */
    private WeakHashMap threads;
    private WeakHashMap sockets;
    /**
     * This one lock guards both the file count check and the cached quota state in currentQuota
     * and lastFileChecked.
     */
    private Object files = new Object(); // for synchronization purposes only
    private File dataDir;
    /**
     * Byte total from the last full recount of the data directory plus the bytes of every write to
     * lastFileChecked approved since then.
     */
    private long currentQuota;
    /**
     * Absolute path of the file whose write was last checked; a write to any other path forces a
     * full recount.
     */
    private String lastFileChecked;

    /**
     * Any failure to set up the memory space surfaces here as a BundleException, so no
     * half-initialized manager is returned.
     */
    BundleResourceManager (SystemResourceManager resman, Bundle bundle, Properties resourceRequirements) throws BundleException {
        this.resman = resman;
        this.bundle = bundle;
        this.resourceRequirements = resourceRequirements;
        initialize();
    }
    
    private void initialize() throws BundleException {
        // set up memory space
        if (resman.isResourceManagementEnabled()) {
            if (memorySpace != null) {
                throw new BundleException("MemorySpace already created for " + getBundle());
            }
            // A positive value makes bundles share a numbered user memory space instead of each
            // getting its own.
            int userMemorySpace = resman.getIntegerProperty ("com.ibm.osg.smf.resman.memoryspace.user");
            if (userMemorySpace > 0) {
                assignUserMemorySpace();
            } else {
                createMemorySpace();
            }
        }
        
        // set up lists for resource accounting
	threads = new WeakHashMap();
	sockets = new WeakHashMap();
	
        // find location of data directory
        dataDir = resman.getBundleDataDir(bundle);
        
        // cache info for quota accounting
        lastFileChecked = "";
    } 
    
    private void assignUserMemorySpace() {
        int userMemorySpace = getUserMemorySpace();
        // The number comes from the bundle's UserMemorySpace requirement or the system default; an
        // unknown number falls back to the default user space.
        memorySpace = resman.getUserMemorySpace(userMemorySpace);
        if (memorySpace == null) {
            // no memory space for this number - use default
            memorySpace = resman.getDefaultUserMemorySpace();
        }
    }
    
    /**
     * With a limit of -1 the socket is not tracked at all, so closeSockets will not close it
     * later.
     */
    void checkSocketCreation(Socket s, String name, int port) throws IOException {
        int num = getMaxNumberOfSockets();
        if (num != -1) {
            synchronized(sockets) {
                if (sockets.size() >= num) {
                    // Count again after resman.gc() so sockets that were collected no longer
                    // occupy slots. With a limit of 3 and three still-referenced sockets, the
                    // fourth is refused.
                    resman.gc();
                    if (sockets.size() >= num) {
                        String msg = new StringBuffer(80).append(bundle).append("'s number of sockets (")
                            .append(num).append(") reached").toString();
                        if (Trace.traceSocketCreation) {
			    resman.writeTrace(bundle, msg, null);
			}
                         throw new IOException(msg);
                    }
                }
                // Tracked only once admitted, so a refused socket never counts toward the limit.
                sockets.put(s,null);
            }
        }
    }
    
    void checkThreadCreation(Thread t, ThreadGroup tg) {
        // Activator threads are neither limited nor tracked, so killThreads never touches them.
        if (t instanceof BundleActivatorThread) return;
        int num = getMaxNumberOfThreads();
        if (num != -1) {
            synchronized(threads) {
                if (threads.size() >= num) {
                    resman.gc();
                    if (threads.size() >= num) {
                        String msg = new StringBuffer(80).append(bundle).append("'s number of threads (")
                            .append(num).append(") reached").toString();
			if (Trace.traceThreadCreation) {
                            resman.writeTrace(bundle, msg, null);
                        }
                        // The thread limit is reported with ResourceException, unlike the socket
                        // and file limits, which use IOException.
                        throw new ResourceException(msg);
                    }
                }
                threads.put(t,null);
            }   
        }
    }
    
    /**
     * check the number of files and the bytes required for a write
     * against the bundle's limits
     */
    void checkWrite(File f, long bytes) throws IOException {
        // Without a data directory the bundle gets no file or quota accounting.
        if (dataDir == null) return;
        checkNumberOfFiles();   
        checkQuota(f, bytes);
    }
    
    private void checkNumberOfFiles() throws IOException {
        int num = getMaxNumberOfFiles();
        if (num != -1) {
            synchronized(files) {  
                int n = getCurrentNumberOfFiles();
                // The count is taken before the write creates anything. With a limit of 10, a
                // directory holding 10 entries still passes, and refusal starts at 11.
                if (n > num) {
                    String msg = new StringBuffer(80).append(bundle).append("'s number of files and directories (")
                        .append(n).append(") exceeds limit of ").append(num).toString();
		    if (Trace.traceFileOutput) {
                      resman.writeTrace(bundle, msg, null);
                    }
		    throw new IOException(msg);
                }               
            }
        }
    }
    
    private void checkQuota(File f, long bytes) throws IOException {
        int maxQuota = getQuota();
        if (maxQuota != -1) {
            synchronized(files) {
                // recount the whole data directory only when a different file is written
                String currentFile = f.getAbsolutePath();
                // Example: 1000 bytes on disk and two 100-byte writes to the same file. The first
                // recounts and caches 1100, and the second only adds, giving 1200, without walking
                // the directory.
                if (!lastFileChecked.equals(currentFile)) {
                    lastFileChecked = currentFile;
                    currentQuota = bytes + getCurrentQuota(dataDir);
                } else {
                    currentQuota += bytes;
                }
                if (currentQuota > maxQuota) {
                    String msg = new StringBuffer(80).append(bundle).append("'s maximum size of all files (")
                        .append(currentQuota).append(") exceeds limit of ").append(maxQuota).toString();
                    // the refused write adds nothing on disk, so its bytes leave the cached total
                    currentQuota -= bytes;
		    if (Trace.traceFileOutput) {
                      resman.writeTrace(bundle, msg, null);
                    }
		    throw new IOException(msg);                  
                }
            }
        }
    }
    
    public void close() {
        // Threads are stopped before sockets close, and both fields are nulled so later calls skip
        // the work through their null checks.
        killThreads();
        threads = null;
        closeSockets();
	sockets = null;
        // resman is nulled at the end, so a second close() only re-runs the null-guarded thread
        // and socket steps.
        if (resman != null) {
          if (memorySpace != null) {
              try {
                  resman.removeMemorySpace(memorySpace);
                  memorySpace = null;
              } catch (MemorySpaceException mse) {
                  System.err.println("Error removing bundle's memory space");
                  // The memory space stays referenced here; listing its references shows what
                  // still holds it.
                  memorySpace.listReferences(1 + 2);
              }
          }
          if (bundle != null) {
              // Called before resman is dropped, so the bundle is unregistered while the reference
              // is still available.
              resman.unmanage(bundle);
              bundle = null;
          }
          resman = null;
        }
    }
    
    private void createMemorySpace() throws BundleException {
        String initId = "Bundle-" + getBundle().getBundleId();
        String memorySpaceId = initId;
        char c = 'a';
        // append a letter until the id is not taken by an existing memory space
        while (MemorySpaceWrapper.getMemorySpace(memorySpaceId).isValid()) {
            memorySpaceId = new StringBuffer().append(initId).append(c++).toString();
        }
        try {
            // The new and old space sizes come from the bundle's requirements unless the system
            // default is enforced.
            memorySpace = MemorySpaceWrapper.createMemorySpace(memorySpaceId, getNewSpaceSize(), getOldSpaceSize());
        } catch (MemorySpaceException mse) {
            throw new BundleException("Cannot create memory space for " + getBundle(), mse);
        }
    }

    // interface method
    public Bundle getBundle() {
        return bundle;
    }
    
    private int getCurrentNumberOfFiles() {
        return (dataDir == null)? 0 : getCurrentNumberOfFiles(dataDir);
    }
    
    /**
     * Counts every entry, files and directories alike, plus everything below each directory. A
     * directory holding file a and subdirectory b with file c gives 3.
     */
    private int getCurrentNumberOfFiles(File dir) {
        int total = 0;
        String[] files = dir.list();
        for (int i = 0; i < files.length; i++) {
            total ++;
            File f = new File(dir, files[i]);
            if (f.isDirectory()) {
                total += getCurrentNumberOfFiles(f);
            }
        } 
        return total;
    }
    
    /**
     * Only file lengths add to the total; directory entries themselves contribute nothing.
     */
    private int getCurrentQuota(File dir) {
        int total = 0;
        String []files = dir.list();
        for (int i = 0; i < files.length; i++) {
            File f = new File(dir, files[i]);
            if (f.isDirectory()) {
                total += getCurrentQuota(f);
            } else {
                total += f.length();
            }
        } 
        return total;
    }
    
    private int getMaxNumberOfFiles() { 
        return getResourceLimit("com.ibm.osg.smf.resman.files.bundle.max", 
                "Files", "com.ibm.osg.smf.resman.files.bundle.max.default");
    }
    
    private int getMaxNumberOfSockets() { 
        return getResourceLimit("com.ibm.osg.smf.resman.sockets.bundle.max", 
                "Sockets", "com.ibm.osg.smf.resman.sockets.bundle.max.default");
    }
    
    private int getMaxNumberOfThreads() {
        return getResourceLimit("com.ibm.osg.smf.resman.threads.bundle.max", 
                "Threads", "com.ibm.osg.smf.resman.threads.bundle.max.default");
    }
    
    private int getQuota() {
        return getResourceLimit("com.ibm.osg.smf.resman.files.bundle.quota", 
                "Quota", "com.ibm.osg.smf.resman.files.bundle.quota.default");
    }
    
    /**
     * The order is system override, then the bundle's requirement, then the system default. With
     * override -1 and requirement "5" the result is 5. With requirement "x" the parse fails and
     * the system default is used.
     */
    private int getResourceLimit(String systemOverrideKey, String requirementKey, String systemDefaultKey) {
        int num = resman.getIntegerProperty(systemOverrideKey);
        if (num != -1) return num;
        
        String s = (String)getResourceRequirements().get(requirementKey);
        if (s != null) {
            try {
                return new Integer(s).intValue();
            } catch (NumberFormatException nfe) {
                // ignore and get system default
            }
        }
        return resman.getIntegerProperty(systemDefaultKey);
    }

    // interface method
    public MemorySpaceReference getMemorySpace() {
        return memorySpace;
    }
    
    private int getNewSpaceSize() {
        int newSize = resman.getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.default.newspacesize");
        // When the default is enforced, the bundle's NewSpaceSize is ignored; otherwise a missing
        // or non-numeric value keeps the system default.
        String useDefault = resman.getProperty("com.ibm.osg.smf.resman.memoryspace.default.enforced", "false");
        if (!useDefault.equalsIgnoreCase("true")) {
            try {
                newSize = new Integer((String)getResourceRequirements().get("NewSpaceSize")).intValue();    
            } catch (Exception e) {
                // ignore and get system default
            }
        }
        return newSize;
    }
    
    private int getOldSpaceSize() {
        int oldSize = resman.getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.default.oldspacesize");
        // Same resolution as getNewSpaceSize, using the bundle's OldSpaceSize requirement.
        String useDefault = resman.getProperty ("com.ibm.osg.smf.resman.memoryspace.default.enforced", "false");
        if (!useDefault.equalsIgnoreCase("true")) {
            try {
                oldSize = new Integer((String)getResourceRequirements().get("OldSpaceSize")).intValue();    
            } catch (Exception e) {
                // ignore and get system default
            }
        }        
        return oldSize;
    }
    
    // interface method
    public Dictionary getResourceRequirements() {
        return resourceRequirements;
    }
    
    private int getUserMemorySpace() {
        try {
            // A missing or non-numeric UserMemorySpace requirement falls through to the system
            // default below.
            return new Integer((String)getResourceRequirements().get("UserMemorySpace")).intValue();
        } catch (Exception e) {
            // ignore and get system default
        }
        return resman.getIntegerProperty("com.ibm.osg.smf.resman.memoryspace.user.default");
    }

    // interface method
    public void startBundleActivator(BundleActivator ba, BundleContext bc) throws Exception {
        // A bundle without an activator needs no thread and no memory space switch.
        if (ba == null) return;
        if (resman.isResourceManagementEnabled()) {
            int millis = resman.getIntegerProperty("com.ibm.osg.smf.resman.threads.bundle.start.timeout");
            // Under management, start runs on its own thread with the configured priority and
            // timeout.
            callBundleActivator(ba, bc, BundleActivatorThread.START, 
		resman.getIntegerProperty("com.ibm.osg.smf.resman.threads.bundle.start.priority"), millis);
        } else {
            // just call the method in this bundle's memory space
            MemorySpaceWrapper oldSpace = MemorySpaceWrapper.getCurrentMemorySpace();
            // The previous memory space is restored in finally, so the caller's space comes back
            // even when start throws.
            MemorySpaceWrapper.setCurrentMemorySpace(getMemorySpace());
            try {
                ba.start(bc);
            } finally {
                MemorySpaceWrapper.setCurrentMemorySpace(oldSpace);
            }
        }
    }
    
    // interface method
    public void stopBundleActivator(BundleActivator ba, BundleContext bc) throws Exception {
        if (resman.isResourceManagementEnabled()) {
	    if (ba != null) {
		int millis = resman.getIntegerProperty("com.ibm.osg.smf.resman.threads.bundle.stop.timeout");
		// Same timed-thread path as start, with the stop priority and timeout.
		callBundleActivator(ba, bc, BundleActivatorThread.STOP,
                        resman.getIntegerProperty ("com.ibm.osg.smf.resman.threads.bundle.stop.priority"), millis);
	    }
        } else {
	    if (ba != null) {
                // just call the method in this bundle's memory space
		MemorySpaceWrapper oldSpace = MemorySpaceWrapper.getCurrentMemorySpace();
		MemorySpaceWrapper.setCurrentMemorySpace(getMemorySpace());
		try {
		  ba.stop(bc);
		} finally {
		  MemorySpaceWrapper.setCurrentMemorySpace(oldSpace);
		}
	    }
	}
        // Reached only when stop returned normally; it clears threads and sockets the bundle left
        // behind.
        if (resman.isResourceManagementEnabled()) {
            killThreads();
            closeSockets();
        }
    }
    
    private void closeSockets() {
	if (sockets == null) return;
	// locked as in killThreads, against a socket that the bundle opens meanwhile
	synchronized(sockets) {
	    // The keys are copied first so closing sockets does not iterate the live key set.
	    Object[] s = sockets.keySet().toArray();
	    for (int i = 0; i < s.length; i++) {
		try {
		    ((Socket)s[i]).close();
		} catch (IOException ioe) {
		    System.err.println("Error closing bundle's socket " + s[i]);
		}
	    } 
	    // Cleared even if some closes failed, so those sockets are no longer tracked.
	    sockets.clear();       
	}
    }
    
    /**
     * Moves the thread into resman's death-row memory space, interrupts it and waits 100 ms. A
     * thread that ignores the interrupt keeps running, and only tracing reports it.
     */
    private void killThread(Thread t) {
        if (t.isAlive()) {
	    if (Trace.traceThreadCreation) {
                Trace.trace("Killing " + t); 
            }
            MemorySpaceWrapper.setCurrentMemorySpaceFor(resman.deathRowMemorySpace, t);
            t.interrupt();
            try { 
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // ignore
            }
	    if (Trace.traceThreadCreation && t.isAlive()) {
                Trace.trace("Could not kill " + t); 
            }
        }
    }
    
    private void killThreads() {
	if (threads == null) return;
        // Holding the lock keeps a thread that the bundle starts meanwhile from breaking the copy or
        // being cleared untracked: it waits, and is tracked afresh.
        synchronized(threads) {
            Object[] t = threads.keySet().toArray();
            for (int i = 0; i < t.length; i++) {
                killThread((Thread)t[i]);
            }
	    // Every tracked entry is dropped whether or not its thread died.
	    threads.clear();
        }
    }
        
    private void callBundleActivator(BundleActivator ba, BundleContext bc,
                                     int action, int priority, int millis) throws BundleException {
        // The activator thread goes into the resource manager's thread group, not the caller's.
        final ThreadGroup group = resman.getThreadGroup();
        // create the activator thread with this class's privileges
        BundleActivatorThread bat = (BundleActivatorThread) AccessController.doPrivileged( new PrivilegedAction()  {
                public Object run() {
                    return new BundleActivatorThread(group, ba, bc, action, priority, getMemorySpace());
                }
            });
        bat.start();
        try {
            // A timeout of 0 waits without limit, so the timeout branch in finally cannot fire.
            if (millis == 0) {
                bat.join();
            } else {
                bat.join(millis);
            }
        } catch (InterruptedException e) {
            // The caller keeps its interrupt and learns that the activator may still run; an
            // exception that the finally block throws takes this one's place.
            Thread.currentThread().interrupt();
            throw new BundleException("Interrupted while waiting for " + bat, e);
        } finally {
            // An exception raised by the activator replaces any other outcome; a BundleException
            // is rethrown as is and anything else is wrapped.
            Throwable t = bat.getException();
            if (t != null) {
                if (t instanceof BundleException) {
                    throw (BundleException)t;
                } else {
                    throw new BundleException("Exception in " + bat, t);
                }
            } else if (millis > 0 && bat.isAlive()) {
                // Only the bundle's tracked threads are killed; the activator thread itself is
                // exempt from tracking and may still be alive when the timeout exception is
                // thrown.
                killThreads();
                throw new BundleException("Timeout in " + bat);
            }
        }
    }
}
