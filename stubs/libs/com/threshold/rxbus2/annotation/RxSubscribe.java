// Stand-in for the RxSubscribe annotation of RxBus (com.threshold:rxbus2), written for this project; not the
// library's code. Marks a one-parameter method that RxBus.register hands posted events to.
package com.threshold.rxbus2.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RxSubscribe {
}
