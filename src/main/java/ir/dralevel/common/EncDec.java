/*
 * A symmetric character cipher: calling xorEnc twice with the same key gives back the original
 * text.
 */
package ir.dralevel.common;

public class EncDec {
	/**
	 * XORs each character of text with key.
	 */
	public static String xorEnc(int key, String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			sb.append((char) (text.charAt(i) ^ key));
		}
		return sb.toString();
	}
}
