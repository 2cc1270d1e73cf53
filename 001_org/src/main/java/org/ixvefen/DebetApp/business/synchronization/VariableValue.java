/*
 * Pairs a VariableInfo with a value and a sign string defaulting to "=".
 */
package org.ixvefen.DebetApp.business.synchronization;

class VariableValue {
    VariableInfo variable;
    Object value = null;
    String sSign = "=";
}
