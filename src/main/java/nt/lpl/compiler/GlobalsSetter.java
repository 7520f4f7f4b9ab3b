/*
 * Contract for receiving an LPLEnvironment through setEnvironment.
 */
package nt.lpl.compiler;

import nt.lpl.LPLEnvironment;

public interface GlobalsSetter {

    void setEnvironment(LPLEnvironment e);
}
