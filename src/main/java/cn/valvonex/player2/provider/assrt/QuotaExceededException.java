/*
 * Checked exception that searchSubtitles throws when an error body carries status 30900.
 */
package cn.valvonex.player2.provider.assrt;

public class QuotaExceededException extends Exception {
}
