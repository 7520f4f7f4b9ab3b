package nt.lpl.lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as an extern LPL library.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExternLPLLibrary {
  /**
   * The name of the method used to initialize the library.
   *
   * @return the name of the init method
   */
  String initFunction() default "initLib";
}
