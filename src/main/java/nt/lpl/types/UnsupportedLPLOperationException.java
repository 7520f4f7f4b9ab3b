package nt.lpl.types;

import nt.lpl.LPLRuntimeException;

public class UnsupportedLPLOperationException extends LPLRuntimeException {

  public UnsupportedLPLOperationException(LPLValue self, String operation) {
    // Only the type name is used: the string form of self may itself be unsupported, as it is for
    // undefined.
    super("Unsupported operation " + operation + " on " + self.getType().getTypeName());
  }
}
