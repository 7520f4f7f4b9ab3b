/*
 * Lists three compilation modes: script, function and class.
 */
package nt.lpl.compiler;

public enum CompilerState {

    SCRIPT, FUNCTION, CLASS;
}
