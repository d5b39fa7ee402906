/*
 * Pads text for justified display. justify places the same run of spaces after every character.
 * lineBreak packs words into lines that fit a pixel width measured with a Paint, and widens each
 * full line through justifyLine. A gcd/lcm pair is also included.
 */
package com.sydenex.sjtravel.makeramen;

import android.graphics.Paint;
import android.util.Log;

import java.util.ArrayList;

public class TextJustification {

	public static String justify(String text, int total) {
		String dst = "";
		String space = "";
		Log.e("space total", total + "");
		// Pads each character with (total - 2) / (length - 1) spaces, e.g. total 10 and "abc" give
		// 4 spaces after every character, the last included; a one-character text has no gap and
		// stays as it is.
		for (int i = 0; text.length() > 1 && i < (total - 2) / (text.length() - 1); i++) {
			space = space + " ";
		}

		for (int i = 0; i < text.length(); i++) {
			dst = dst + text.substring(i, i + 1) + space;
		}
		return dst;
	}

	/**
	 * Euclid's algorithm, for example 12 and 18: after the swap, 18 % 12 = 6, then 12 % 6 = 0,
	 * giving 6. n must not be zero.
	 */
	private static int maxCommonDivisor(int m, int n) {
		int temp;
		if (m < n) {
			temp = m;
			m = n;
			n = temp;
		}
		while (m % n != 0) {
			temp = m % n;
			m = n;
			n = temp;
		}

		return n;
	}

	public static int minCommonMultiple(int m, int n) {
		// For 4 and 6 this gives 24 / 2 = 12; the product is taken first, so large inputs can
		// overflow int.
		return m * n / maxCommonDivisor(m, n);
	}

	private static ArrayList<String> lineBreak(String text, Paint paint,
			float contentWidth) {
		// Each word is added as " " + word, so every line built from an empty start begins with a
		// space.
		String[] wordArray = text.split("\\s");
		Log.e("wordArray", wordArray.toString());
		ArrayList<String> lineList = new ArrayList<String>();
		String myText = "";
		int totalSpacesToInsert = 0;
		for (String word : wordArray) {

			Log.e("content width", contentWidth + "");
			Log.e("myText width", paint.measureText(myText + " " + word) + "");
			if (paint.measureText(myText + " " + word) <= contentWidth) {
				myText = myText + " " + word;
				Log.e("myText", myText);
			} else {
				// Counts how many spaces fit in the leftover width; 100 px wide, a 80 px line and
				// a 5 px space give 4.
				totalSpacesToInsert = (int) ((contentWidth - paint
						.measureText(myText)) / paint.measureText(" "));
				Log.e("total space", totalSpacesToInsert + "");
				Log.e("myText", myText);
				lineList.add(justifyLine(myText, totalSpacesToInsert));
				myText = word;
				Log.e("result",
						justifyLine(myText, totalSpacesToInsert));
			}

		}
		// The last line is added without justification.
		lineList.add(myText);
		return lineList;
	}

	private static String justifyLine(String text, int totalSpacesToInsert) {
		String[] wordArray = text.split("\\s");
		int i = 0;
		String spaces = " ";
		// spread the extra spaces evenly over the gaps between words
		while (wordArray.length > 1 && totalSpacesToInsert >= wordArray.length - 1) {
			spaces = spaces + " ";
			totalSpacesToInsert = totalSpacesToInsert - (wordArray.length - 1);
		}

		String justifiedText = "";
		for (String word : wordArray) {
			// With 3 words and 5 spaces the loop leaves three-space gaps and 1 leftover, so the
			// first word gets four spaces; every word, the last included, is followed by spaces.
			if (i < totalSpacesToInsert) {
				justifiedText = justifiedText + word + " " + spaces;
			} else {
				justifiedText = justifiedText + word + spaces;

			}
			i++;
		}
		return justifiedText;
	}
}
