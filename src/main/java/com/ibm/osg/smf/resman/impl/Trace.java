/*
 * Holds trace switches that are read once, when the class loads, so later property changes have no
 * effect; trace text goes to standard output.
 */
package com.ibm.osg.smf.resman.impl;

class Trace {
    static boolean traceSocketCreation = Boolean.getBoolean("com.ibm.osg.smf.resman.trace.sockets");
    static boolean traceThreadCreation = Boolean.getBoolean("com.ibm.osg.smf.resman.trace.threads");
    static boolean traceFileOutput = Boolean.getBoolean("com.ibm.osg.smf.resman.trace.files");

    static void trace(String msg) {
        System.out.println(msg);
    }
}
