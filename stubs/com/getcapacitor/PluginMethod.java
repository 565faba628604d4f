// Stand-in for Capacitor's annotation of the same name: Capacitor's Android bridge cannot be built
// or run here (see README.md). It marks the methods that JS may call.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike Capacitor's, it has no returnType member.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
