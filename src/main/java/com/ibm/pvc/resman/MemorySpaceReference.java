package com.ibm.pvc.resman;

/**
 * A bundle's memory space, as the framework sees it.
 */
public interface MemorySpaceReference {
}
