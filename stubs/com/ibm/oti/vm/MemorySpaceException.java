/*
 * Stand-in for the VM's memory spaces, which no VM here has: thrown where the stand-in refuses to
 * create or destroy a memory space.
 */
package com.ibm.oti.vm;

public class MemorySpaceException extends Exception {
    public MemorySpaceException(String msg) {
        super(msg);
    }
}
