/*
 * Stand-in for JSPF's @Shutdown (JSPF is not served by Maven Central).
 */
package net.xeoh.plugins.base.annotations.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method that JSPF calls before the plug-in is unloaded.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Shutdown {
}
