/*
 * STAND-IN: the Allatori obfuscator's @Rename annotation, whose library is not served here. The
 * obfuscator reads it from class files; the app's build and run need only the type.
 */
package com.allatori.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type, field or method. Kept in class files but not at runtime, like StringEncryption.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface Rename {
}
