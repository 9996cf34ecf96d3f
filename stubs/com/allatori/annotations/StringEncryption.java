/*
 * STAND-IN: the Allatori obfuscator's @StringEncryption annotation, whose library is not served here. The
 * obfuscator reads it from class files; the app's build and run need only the type.
 */
package com.allatori.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept in class files but not at runtime, so reflection cannot read it.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface StringEncryption {
    public static final String MAXIMUM = "maximum";
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";

    String value();
}
