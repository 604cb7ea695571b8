// Stand-in of the engine (the host): marks the method of compiled transform-language code that serves a function.
package org.jetel.ctl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CTLEntryPoint {

	String name();

	String[] parameterNames() default {};

	boolean required() default false;
}
