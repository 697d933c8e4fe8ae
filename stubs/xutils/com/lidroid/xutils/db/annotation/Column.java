/* Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: the column of an entity field. */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This stub has no defaultValue element, unlike the xUtils Column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	/** column name; the field name when empty */
	String column() default "";
}
