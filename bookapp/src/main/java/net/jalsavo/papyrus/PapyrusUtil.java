package net.jalsavo.papyrus;

import android.graphics.Color;

/**
 * 간단한 유틸성 메서드를 제공하는 클래스
 */
public class PapyrusUtil {
	
	/**
	 * Night 테마 지원을 위해 색을 보정함
	 *
	 * @param theme 적용할 테마, "Night"인 경우에만 보정함
	 * @param color 적용할 색
	 * @return 보정된 색
	 */
	public static int getColorForTheme(String theme, int color) {
		// Night inverts each RGB channel and keeps alpha, so opaque white becomes opaque black.
		// Theme must not be null.
		if (theme.equals("Night")) {
			int a = Color.alpha(color);
			int r = Color.red(color);
			int g = Color.green(color);
			int b = Color.blue(color);
			r = 255 - r;
			g = 255 - g;
			b = 255 - b;
			color = Color.argb(a, r, g, b);
		}
		return color;
	}
	
	/**
	 * 문자열로부터 색상 값을 추출함.
	 * "#rrggbbaa", "#rrggbb", "#rgba", "#rgb" 형태를 지원, 실제 적용시에는 ARGB로 적용됨
	 *
	 * @param string 추출할 문자열
	 * @return 추출된 색상 값
	 */
	public static int getColorFromString(String string) {
		int r = 0;
		int g = 0;
		int b = 0;
		int a = 255;
		
		// Strings shorter than 4 or without a leading '#' give opaque black. Lengths 5–6 read as
		// #rgba, 7–8 as #rrggbb.
		if (string.length() >= 4 && string.charAt(0) == '#') {
			if (string.length() >= 9) {
				r = c2h(string.charAt(1))*16+c2h(string.charAt(2));
				g = c2h(string.charAt(3))*16+c2h(string.charAt(4));
				b = c2h(string.charAt(5))*16+c2h(string.charAt(6));
				a = c2h(string.charAt(7))*16+c2h(string.charAt(8));
			}
			else if (string.length() >= 7) {
				r = c2h(string.charAt(1))*16+c2h(string.charAt(2));
				g = c2h(string.charAt(3))*16+c2h(string.charAt(4));
				b = c2h(string.charAt(5))*16+c2h(string.charAt(6));
			}
			else if (string.length() >= 5) {
				// Short forms repeat each digit, so "#f80" gives red ff, green 88, blue 00.
				r = c2h(string.charAt(1))*16+c2h(string.charAt(1));
				g = c2h(string.charAt(2))*16+c2h(string.charAt(2));
				b = c2h(string.charAt(3))*16+c2h(string.charAt(3));
				a = c2h(string.charAt(4))*16+c2h(string.charAt(4));
			}
			else {
				r = c2h(string.charAt(1))*16+c2h(string.charAt(1));
				g = c2h(string.charAt(2))*16+c2h(string.charAt(2));
				b = c2h(string.charAt(3))*16+c2h(string.charAt(3));
			}
		}
		return Color.argb(a, r, g, b);
	}
	
	/**
	 * Characters that are neither digits nor letters count as 0.
	 */
	private static int c2h(char c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		else if (c >= 'a' && c <= 'z')
			return (c + 10) - 'a';
		else if (c >= 'A' && c <= 'Z')
			return (c + 10) - 'A';
		else
			return 0;
	}
	
}
