/*
 * Stand-in for the VM's memory spaces, which no VM here has. It keeps the named spaces and which
 * thread runs in which; it does no memory accounting.
 */
package com.ibm.oti.vm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class MemorySpace {
    private static final Map spaces = new HashMap();
    // the thread's current memory space; a thread in none has no entry
    private static final Map current = new WeakHashMap();

    private final String name;

    private MemorySpace(String name) {
        this.name = name;
    }

    public static synchronized MemorySpace getMemorySpace(String name) {
        return (MemorySpace)spaces.get(name);
    }

    public static synchronized MemorySpace createMemorySpace(String name, int newSize, int oldSize)
            throws MemorySpaceException {
        if (spaces.containsKey(name)) {
            throw new MemorySpaceException("Memory space " + name + " exists");
        }
        if (newSize <= 0 || oldSize <= 0) {
            throw new MemorySpaceException("Bad size for memory space " + name);
        }
        MemorySpace ms = new MemorySpace(name);
        spaces.put(name, ms);
        return ms;
    }

    public static synchronized MemorySpace getCurrentMemorySpace() {
        return (MemorySpace)current.get(Thread.currentThread());
    }

    public static synchronized void setCurrentMemorySpace(Thread t, MemorySpace ms) {
        if (ms == null) {
            current.remove(t);
        } else {
            current.put(t, ms);
        }
    }

    public void destroy() throws MemorySpaceException {
        synchronized (MemorySpace.class) {
            if (liveThreads().length() > 0) {
                throw new MemorySpaceException("Memory space " + name + " is in use");
            }
            spaces.remove(name);
        }
    }

    public void listReferences(int flags) {
        if ((flags & 1) != 0) {
            System.err.println("Threads in memory space " + name + ": " + liveThreads());
        }
    }

    private String liveThreads() {
        StringBuffer sb = new StringBuffer();
        synchronized (MemorySpace.class) {
            for (Iterator i = current.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                Thread t = (Thread)e.getKey();
                if (e.getValue() == this && t != null && t.isAlive()) {
                    sb.append(t).append(' ');
                }
            }
        }
        return sb.toString();
    }
}
