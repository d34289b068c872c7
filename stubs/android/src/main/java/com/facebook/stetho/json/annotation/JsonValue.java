// Stand-in for Stetho (com.facebook.stetho.json.annotation): marks the getter whose value stands for
// an object (an enum's identifier) in JSON.
package com.facebook.stetho.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface JsonValue {
}
