/*
 * Small stateless helpers for screen density, looking up a drawable by name, and escaping
 * JavaScript strings.
 */
package vn.lanlevia.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class Utils {

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// DENSITY_DEFAULT is 160, so 10 dp on a 480 dpi screen gives 10 × 3 = 30 px.
		return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * The id of the app's drawable with that name, 0 if there is none.
	 */
	public static int getResourceIdByName(Context context, String name) {
		if (name == null || name.trim().length() == 0) {
			return 0;
		}
		return context.getResources().getIdentifier(name.trim(), "drawable", context.getPackageName());
	}

	/**
	 * Escapes text for use inside a quoted JavaScript string.
	 */
	public static String escapeJavascriptString(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only backslash, both quote marks and the two line-break characters are escaped: He
			// said "hi" becomes He said \"hi\".
			switch (c) {
			case '\\': out.append("\\\\"); break;
			case '"': out.append("\\\""); break;
			case '\'': out.append("\\'"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
