/*
 * Checked exception that searchSubtitles throws when an error body carries status 20001.
 */
package cn.valvonex.player2.provider.assrt;

public class RequestLimitException extends Exception {
}
