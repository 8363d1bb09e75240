/*
 * Scope annotation kept at runtime. ActivityComponent carries it, so bindings marked with it get
 * one instance per such component.
 */
package com.jaltatec.wasel.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Retention(RetentionPolicy.RUNTIME)
@Scope
public @interface PerActivity {
}
