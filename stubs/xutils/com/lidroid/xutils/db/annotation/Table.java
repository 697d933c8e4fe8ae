/* Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: the table of a DbUtils entity. */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	/** table name; the class name with '.' as '_' when empty */
	String name() default "";

	/** SQL run once right after the table is created */
	String execAfterTableCreated() default "";
}
