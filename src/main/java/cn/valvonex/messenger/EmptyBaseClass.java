/*
 * Declares an abstract class with no members.
 */
package cn.valvonex.messenger;

public abstract class EmptyBaseClass {
}
