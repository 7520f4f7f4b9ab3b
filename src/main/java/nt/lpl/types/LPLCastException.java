/*
 * Runtime error for a failed conversion, with a message built from both type names, such as
 * "Cannot cast A to B".
 */
package nt.lpl.types;

import nt.lpl.LPLRuntimeException;

public final class LPLCastException extends LPLRuntimeException {

  public LPLCastException(LPLType selfType, LPLType targetType) {
    super("Cannot cast " + selfType.getTypeName() + " to " + targetType.getTypeName());
  }

  /**
   * Takes the source type from the value itself.
   */
  public LPLCastException(LPLValue self, LPLType targetType) {
    this(self.getType(), targetType);
  }
}
