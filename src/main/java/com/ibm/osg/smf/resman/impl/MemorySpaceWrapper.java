/*
 * Gives the resource manager one type for a VM memory space that may be absent. Each factory wraps
 * whatever MemorySpace returns, null included, and isValid tells which it got. On an empty
 * wrapper, listReferences and destroy do nothing.
 */
package com.ibm.osg.smf.resman.impl;

import com.ibm.oti.vm.MemorySpace;
import com.ibm.oti.vm.MemorySpaceException;
import com.ibm.pvc.resman.MemorySpaceReference;

/**
 * Wraps one of the VM's memory spaces, or none, so that callers need not test for null.
 */
class MemorySpaceWrapper implements MemorySpaceReference {
    private MemorySpace memorySpace;

    private MemorySpaceWrapper(MemorySpace memorySpace) {
        this.memorySpace = memorySpace;
    }

    /**
     * Each call makes a new wrapper, so two wrappers of the same space are never == to each other.
     */
    static MemorySpaceWrapper getMemorySpace(String id) {
        return new MemorySpaceWrapper(MemorySpace.getMemorySpace(id));
    }

    static MemorySpaceWrapper createMemorySpace(String id, int newSize, int oldSize) throws MemorySpaceException {
        return new MemorySpaceWrapper(MemorySpace.createMemorySpace(id, newSize, oldSize));
    }

    static MemorySpaceWrapper getCurrentMemorySpace() {
        return new MemorySpaceWrapper(MemorySpace.getCurrentMemorySpace());
    }

    static void setCurrentMemorySpace(MemorySpaceReference ms) {
        setCurrentMemorySpaceFor(ms, Thread.currentThread());
    }

    static void setCurrentMemorySpaceFor(MemorySpaceReference ms, Thread t) {
        // Only wrappers may be passed, since any other MemorySpaceReference fails the cast with
        // ClassCastException; a null ms is passed on as no space.
        MemorySpace.setCurrentMemorySpace(t, (ms == null) ? null : ((MemorySpaceWrapper)ms).memorySpace);
    }

    boolean isValid() {
        return memorySpace != null;
    }

    void listReferences(int flags) {
        if (memorySpace != null) memorySpace.listReferences(flags);
    }

    void destroy() throws MemorySpaceException {
        if (memorySpace != null) memorySpace.destroy();
    }
}
