/*
 * A single process-wide, untyped public static map with an initial capacity of 20.
 */
package cn.valvonex.common.entity;

import java.util.HashMap;
import java.util.Map;

public abstract class ResultCache
{
	public static Map	cache			= new HashMap(20);
}
