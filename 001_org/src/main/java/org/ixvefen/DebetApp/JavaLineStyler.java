/*
 * Styles a StyledText one line at a time, as the widget asks for each line. The line is scanned
 * left to right into comments, strings, numbers and identifiers, and each token gets a StyleRange
 * in the colour of its type. Whether the line starts inside a block comment is worked out from the
 * text before it, so no state is kept between lines.
 */
package org.ixvefen.DebetApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;

//Подсветка синтаксиса JavaScript в консоли (JSConsoleCtrl): ключевые слова, строки, числа, комментарии.
//colors[WORD] - цвет прочих слов (null - цвет текста), его меняет JSConsoleCtrl.setTextColor
public class JavaLineStyler implements LineStyleListener {
	static final int WORD = 0, KEY = 1, COMMENT = 2, STRING = 3, NUMBER = 4;
	private static final HashSet<String> KEYWORDS = new HashSet<String>(Arrays.asList("break", "case", "catch",
			"continue", "default", "delete", "do", "else", "false", "finally", "for", "function", "if", "in",
			"instanceof", "new", "null", "return", "switch", "this", "throw", "true", "try", "typeof", "var",
			"void", "while", "with", "undefined"));

	Color[] colors;

	public JavaLineStyler() {
		initializeColors();
	}

	void initializeColors() {
		colors = new Color[] { null, new Color(127, 0, 85), new Color(63, 127, 95), new Color(42, 0, 255),
				new Color(0, 0, 192) };
	}

	public void lineGetStyle(LineStyleEvent event) {
		String line = event.lineText;
		boolean inComment = false;
		if (event.widget instanceof StyledText) {
			// Gets the text up to the character before the line start; the lineOffset check below
			// keeps the first line from using it.
			String before = ((StyledText) event.widget).getText(0, Math.max(0, event.lineOffset - 1));
			inComment = event.lineOffset > 0 && before.lastIndexOf("/*") > before.lastIndexOf("*/");
		}
		ArrayList<StyleRange> styles = new ArrayList<StyleRange>();
		int n = line.length(), i = 0;
		while (i < n) {
			char c = line.charAt(i);
			char next = i + 1 < n ? line.charAt(i + 1) : 0;
			int start = i, type = -1;
			if (inComment || (c == '/' && next == '*')) {
				int end = line.indexOf("*/", inComment ? i : i + 2);
				i = end < 0 ? n : end + 2;
				inComment = false;
				type = COMMENT;
			} else if (c == '/' && next == '/') {
				i = n;
				type = COMMENT;
			} else if (c == '"' || c == '\'') {
				// A backslash skips the next character, so an escaped quote does not end the
				// string; an unclosed string runs to the end of the line.
				for (i++; i < n && line.charAt(i) != c; i++)
					if (line.charAt(i) == '\\') i++;
				i = Math.min(n, i + 1);
				type = STRING;
			} else if (Character.isDigit(c)) {
				// Letters stay in the number, so forms such as 0x1F or 1e5 become one token.
				while (i < n && (Character.isLetterOrDigit(line.charAt(i)) || line.charAt(i) == '.'))
					i++;
				type = NUMBER;
			} else if (Character.isJavaIdentifierStart(c)) {
				while (i < n && Character.isJavaIdentifierPart(line.charAt(i)))
					i++;
				type = KEYWORDS.contains(line.substring(start, i)) ? KEY : WORD;
			} else {
				i++;
			}
			// A token whose colour is null, such as a word while colors[WORD] is null, gets no
			// range, and neither do characters outside any token; both keep the widget's own
			// style.
			if (type >= 0 && colors[type] != null)
				styles.add(new StyleRange(event.lineOffset + start, i - start, colors[type], null,
						type == KEY ? SWT.BOLD : SWT.NORMAL));
		}
		event.styles = styles.toArray(new StyleRange[styles.size()]);
	}
}
