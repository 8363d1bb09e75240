// Stand-in for Realm Java's @PrimaryKey (in-memory Realm stub); copyToRealmOrUpdate matches rows on this field.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the one field of a model class whose value identifies a row. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
