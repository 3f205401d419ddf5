/*
 * Unchecked and carrying only a message; the thread checks in the example raise it.
 */
package com.ibm.pvc.resman;

/**
 * Thrown where a bundle's resource limit refuses a resource that has no checked exception.
 */
public class ResourceException extends RuntimeException {
    public ResourceException(String msg) {
        super(msg);
    }
}
