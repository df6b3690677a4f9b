/*
 * Stand-in for the BPM product's com.dsc.nana.util.SystemException: a checked exception.
 */
package com.dsc.nana.util;

public class SystemException extends Exception {

    public SystemException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
