package nt.lpl.compiler;

import java.util.Map;

import nt.lpl.types.LPLValue;

/**
 * The shape of the getLocalsExtracted accessor JavaBuilder can generate: local variable names
 * mapped to their values.
 */
public interface LocalExtractor {

    Map<String, LPLValue> getLocalsExtracted();
}
