/*
 * Combines the login model with FullApnController and adds no members.
 */
package com.calbelix.mobileiq.app.assisttest;

import com.calbelix.mobileiq.app.controller.FullApnController;

public class AssistTestLoginWrapper extends AssistTestLoginModel implements FullApnController {
}
