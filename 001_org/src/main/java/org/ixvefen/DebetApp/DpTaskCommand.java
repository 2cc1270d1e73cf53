package org.ixvefen.DebetApp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <code>@DpTaskCommand</code> Маркер метода-команды задачи
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)	
public @interface DpTaskCommand	{}
