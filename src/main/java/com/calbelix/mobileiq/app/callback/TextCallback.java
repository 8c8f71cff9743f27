/*
 * Adds showing and clearing text to the Callback contract.
 */
package com.calbelix.mobileiq.app.callback;

public interface TextCallback extends Callback {
    void showText(String text);
    void clearText();
}
