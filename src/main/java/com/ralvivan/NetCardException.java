/*
 * Checked, message-less exception thrown when the network card cannot be started.
 */
package com.ralvivan;

public class NetCardException extends Exception {
    private static final long serialVersionUID = 2175065251143362408L;
}
