/*
 * Declares another empty abstract class, likewise without any members at all.
 */
package cn.valvonex.messenger;

public abstract class SecondaryBaseMarker {}
