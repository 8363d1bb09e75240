// Stand-in of the data-binding runtime (androidx.databinding, not served here).
package androidx.databinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface BindingAdapter {
    String[] value();

    boolean requireAll() default true;
}
