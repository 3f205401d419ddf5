/*
 * Runs one activator call on a new thread that first enters the given memory space. The call is
 * start when the action is START and stop for any other value. Whatever the call throws is caught
 * and kept for getException rather than ending the thread, so a caller that joins it, with or
 * without a time limit, reads the outcome afterwards.
 */
package com.ibm.osg.smf.resman.impl;

import com.ibm.pvc.resman.MemorySpaceReference;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Runs a bundle activator's start or stop in the bundle's memory space, so that the caller can
 * bound the wait.
 */
class BundleActivatorThread extends Thread {
    static final int START = 0;
    static final int STOP = 1;

    private BundleActivator activator;
    private BundleContext context;
    private int action;
    private MemorySpaceReference memorySpace;
    // read by the caller after the join, or while the thread may still run after a timeout
    private volatile Throwable exception;

    BundleActivatorThread(ThreadGroup group, BundleActivator activator, BundleContext context,
                          int action, int priority, MemorySpaceReference memorySpace) {
        super(group, (action == START ? "Start " : "Stop ") + activator);
        this.activator = activator;
        this.context = context;
        this.action = action;
        this.memorySpace = memorySpace;
        // Throws IllegalArgumentException outside the Thread priority range, and the priority is
        // lowered to the group's maximum when it is higher.
        setPriority(priority);
    }

    public void run() {
        MemorySpaceWrapper.setCurrentMemorySpace(memorySpace);
        try {
            if (action == START) {
                activator.start(context);
            } else {
                activator.stop(context);
            }
        } catch (Throwable t) {
            exception = t;
        }
    }

    Throwable getException() {
        return exception;
    }
}
