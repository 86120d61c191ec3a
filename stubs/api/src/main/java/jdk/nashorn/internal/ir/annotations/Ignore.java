// Stand-in for the JDK-internal Nashorn annotation (removed in JDK 15), which the models import; it has no effect.
package jdk.nashorn.internal.ir.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
