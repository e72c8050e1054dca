/*
 * Marks a workflow step with a progress value, log type, message and a Y/N importance flag. The
 * values are kept at runtime so step reports can read them by reflection.
 */
package com.syviren.rfn.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AnnoNetwork {
	int progress() default 0;

	String type() default "default";

	String message() default "default";

	String important() default "N";
}
