/*
 * A small SWT calculator window. Buttons and keyboard keys both feed press(), which updates a
 * read-only text field and three pieces of shared state: the accumulated value, the pending
 * operator and the new-number flag. Operators apply left to right with no precedence. An operator
 * key combines the typed number with the accumulator using the previous operator, shows the result
 * and remembers the new operator; = does the same and clears the operator. Results are shown
 * rounded to 16 significant digits, and division by zero resets the state and shows a message.
 */
package org.ixvefen.AlexL.DpGrid.dlg;

import java.math.BigDecimal;
import java.math.MathContext;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Калькулятор (F3, DebetApp.openCalc): окно с кнопками и вводом с клавиатуры
 * (цифры, . или ,, + - * / %, Enter или =, Backspace, Delete - сброс, Esc - закрыть).
 */
public class DpCalc {
	/**
	 * Captions in grid order, four per row to match the 4-column layout; each character becomes
	 * one button whose text is also the key passed to press().
	 */
	private static final String KEYS = "C←%/789*456-123+±0.=";

	Shell shell;
	Text txtValue;
	BigDecimal accum = null; // накопленное значение
	String operation = null; // ожидающая операция
	boolean isNewNumber = true; // следующая цифра начинает новое число

	public DpCalc(Shell parent) {
		// Without a parent the calculator gets its own always-on-top shell on the default display.
		shell = parent == null ? new Shell(Display.getDefault(), SWT.DIALOG_TRIM | SWT.ON_TOP) : new Shell(parent, SWT.DIALOG_TRIM);
		shell.setText(DebetApp.UR("Калькулятор|Калькулятор"));
		shell.setLayout(new GridLayout(4, true));

		txtValue = new Text(shell, SWT.BORDER | SWT.RIGHT | SWT.READ_ONLY);
		txtValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		txtValue.setText("0");

		Listener keyListener = new Listener() {
			public void handleEvent(Event e) {
				onKey(e);
			}
		};
		// The same key listener goes on the text and on every button, so typing works whichever
		// control has focus.
		txtValue.addListener(SWT.KeyDown, keyListener);
		for (char c : KEYS.toCharArray()) {
			final String sKey = String.valueOf(c);
			Button btn = new Button(shell, SWT.PUSH);
			btn.setText(sKey);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.widthHint = 40;
			btn.setLayoutData(gd);
			btn.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					press(sKey);
				}
			});
			btn.addListener(SWT.KeyDown, keyListener);
			if ("=".equals(sKey))
				shell.setDefaultButton(btn);
		}
		shell.pack();
		shell.open();
	}

	void onKey(Event e) {
		// A comma is mapped to a dot so both decimal separators work; doit is cleared only for
		// keys that were handled.
		char c = e.character == ',' ? '.' : e.character;
		if (c != 0 && "0123456789.+-*/%=".indexOf(c) != -1)
			press(String.valueOf(c));
		else if (e.keyCode == SWT.BS)
			press("←");
		else if (e.keyCode == SWT.DEL)
			press("C");
		else if (e.keyCode == SWT.KEYPAD_CR)
			press("=");
		else
			return;
		e.doit = false;
	}

	BigDecimal getValue() {
		try {
			// Text that is not a number, such as the division-by-zero message, reads as zero.
			return new BigDecimal(txtValue.getText());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	void show(BigDecimal val) {
		// Examples: 1/3 shows as 0.3333333333333333 and 2.50 as 2.5; toPlainString keeps 100 from
		// showing as 1E+2.
		String s = val.round(MathContext.DECIMAL64).stripTrailingZeros().toPlainString();
		txtValue.setText(s);
	}

	BigDecimal calc(BigDecimal a, String sOp, BigDecimal b) {
		switch (sOp) {
		case "+":
			return a.add(b);
		case "-":
			return a.subtract(b);
		case "*":
			return a.multiply(b);
		default:
			// Only / reaches the default branch, because operation holds one of + - * /. Division
			// by zero throws ArithmeticException, which press() catches.
			return a.divide(b, MathContext.DECIMAL64);
		}
	}

	void press(String sKey) {
		String s = txtValue.getText();
		char c = sKey.charAt(0);
		if (Character.isDigit(c)) {
			// A digit replaces the display when a new number starts or the display is 0, and
			// otherwise appends: 0 then 5 gives 5, and 12 then 3 gives 123.
			txtValue.setText(isNewNumber || "0".equals(s) ? sKey : s + sKey);
			isNewNumber = false;
		} else if (c == '.') {
			// The dot starts "0." for a new number and is ignored when the number already has one.
			txtValue.setText(isNewNumber ? "0." : s.contains(".") ? s : s + ".");
			isNewNumber = false;
		} else if (c == 'C') {
			accum = null;
			operation = null;
			isNewNumber = true;
			txtValue.setText("0");
		} else if (c == '←') {
			// Only a number being typed is edited; "-5" shortened to "-" shows 0.
			if (!isNewNumber) {
				String t = s.substring(0, s.length() - 1);
				txtValue.setText(t.isEmpty() || "-".equals(t) ? "0" : t);
			}
		} else if (c == '±') {
			show(getValue().negate());
		} else if (c == '%') {
			// процент от накопленного значения (200 + 10% = 220), без операции - сотая часть числа
			show(getValue().multiply(accum != null && operation != null ? accum : BigDecimal.ONE).movePointLeft(2));
			isNewNumber = true;
		} else {
			try {
				// Precedence is (pending operator and typed number) or (= with a pending
				// operator). Two operators in a row only replace the operator. For 2 + 3 *, accum
				// is 5 at the *.
				if (operation != null && !isNewNumber || "=".equals(sKey) && operation != null)
					accum = calc(accum, operation, getValue());
				else if (operation == null)
					accum = getValue();
				show(accum);
				operation = "=".equals(sKey) ? null : sKey;
			} catch (ArithmeticException e) {
				accum = null;
				operation = null;
				txtValue.setText(DebetApp.UR("Ділення на нуль|Деление на ноль"));
			}
			// The next digit starts a new number, even after an error.
			isNewNumber = true;
		}
	}
}
