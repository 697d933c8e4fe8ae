/* Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: the auto-increment primary key of an
 * entity (without it a numeric field named "id" or "_id", also in a superclass, is taken). */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
	/** column name; the field name when empty */
	String column() default "";
}
