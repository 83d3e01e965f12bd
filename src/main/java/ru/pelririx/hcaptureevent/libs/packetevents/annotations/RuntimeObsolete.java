/*
 * Marks fields as obsolete in a way reflection can read at runtime. since and reason default to
 * empty strings.
 */
package ru.pelririx.hcaptureevent.libs.packetevents.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface RuntimeObsolete {
    String since() default "";
    String reason() default "";
}
