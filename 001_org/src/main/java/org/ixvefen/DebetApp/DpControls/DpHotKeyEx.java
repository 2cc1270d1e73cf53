package org.ixvefen.DebetApp.DpControls;

import java.util.HashMap;
import java.util.Iterator;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Control that allow to set application user hot key or key combination like
 * Ctrl + 'AnyKey' or Alt + 'AnyKey' or Shift + 'AnyKey' and others too
 */
public class DpHotKeyEx {
	public static final int NONE = 0; // no key
	/**
	 * Marks a ban entry that has no owning task; showErr then uses the generic message.
	 */
	public static final String NO_TASK = "NONE"; // no task
	public static final String NO_KEY = DebetApp.UR(Messages.getString("DpHotKeyEx.NO")); //$NON-NLS-1$

	private int value = 0; // mark value
	Composite composite = null; // add to composite
	private Text text = null; // control text
	private DpPopUp pop = null; // popup for show errors
	HashMap<Integer, String> specificKeys = new HashMap<Integer, String>(); // store
																			// specific
																			// keys
																			// for
																			// convert
																			// to
																			// format
	HashMap<Integer, String> banKeys = new HashMap<Integer, String>(); // store
																		// ban
																		// keys,
																		// ban
																		// keys
																		// it
																		// is
																		// ban
																		// mark,
																		// or
																		// module
																		// key
	private boolean hotKeyComplite = false; // key combination is complete
	private Integer[] flagKeys = new Integer[] { SWT.CTRL, SWT.ALT, SWT.SHIFT }; // modifier
																					// keys
	private Integer[] defaultBanKey = new Integer[] { (int) SWT.BS, (int) SWT.TAB,
			(int) SWT.ESC, (int) SWT.CR, SWT.PAUSE, (int) SWT.DEL, SWT.PRINT_SCREEN, (int) SWT.SPACE }; // defaultban
																				// keys
	private String[] error = new String[] { Messages.getString("DpHotKeyEx.2"), Messages.getString("DpHotKeyEx.3"), Messages.getString("DpHotKeyEx.4"), //$NON-NLS-1$ //$NON-NLS-2$
			Messages.getString("DpHotKeyEx.5") }; //$NON-NLS-1$

	/**
	 * The Text sits in its own composite, which is what getCtrl and setLayoutData act on.
	 */
	public DpHotKeyEx(Composite parent, int style) {
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		// Read-only, so typed characters never enter the field; the text changes only through
		// setText.
		text = new Text(composite, style | SWT.READ_ONLY | SWT.SINGLE);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		text.setLayoutData(gd);
		text.addKeyListener(createKeyListener());
		text.setBackground(text.getDisplay().getSystemColor(SWT.COLOR_WHITE)); // set
																				// white
																				// background
		text.setMenu(null); // clear base menu
		useDefaultBanKeys(true); // add default key to ban
		createSpecificKeys(); // create special keys
		setText(NO_KEY);
	}

	private void setText(String string) {
		// NO_KEY is shown as it is; all other text is upper-cased.
		if (!string.equals(NO_KEY)) {
			string = string.toUpperCase();
		}
		text.setText(string);
		text.setSelection(text.getText().length());
	}

	public Object getValue() {
		if (value == NONE) {
			// An empty string means no hot key is set.
			return ""; //$NON-NLS-1$
		}
		return String.valueOf(value);
	}

	public void setValue(Object obj) {
		Integer number = null;
		// Any Number is truncated through intValue. A string that is not an integer, or any other
		// type, becomes NONE.
		if (obj instanceof Number) {
			number = ((Number) obj).intValue();
		}
		if (number != null) {
			value = number;
		} else if (obj instanceof String) {

			try {
				String str = (String) obj;
				value = Integer.parseInt(str);
			} catch (Exception e) {
				value = NONE;
			}

		} else {
			value = NONE;
		}
		// Drops the new value from the ban list so that the control's own key is not rejected as
		// banned.
		removeBanKey(value);
		// value is an int, so this resolves to the private setValue(int) overload and does not
		// recurse into this method.
		setValue(value);
	}

	private void setValue(int val) {
		String sText = getFlagsText(val);
		// Clears the CTRL, ALT and SHIFT bits, leaving the plain key code. For example, CTRL | 'a'
		// leaves 'a'. Subtracting the masked bits is the same as clearing them, because each
		// masked term is either 0 or that single bit.
		int key = val - ((val & SWT.CTRL) + (val & SWT.ALT) + (val & SWT.SHIFT));
		String tmp = specificKeys.get(key);
		if (tmp != null) {
			sText += tmp;
		} else if (key != 0) {
			sText += String.valueOf((char) key);
		} else {
			// A value that holds only modifier bits, or none, has no key part and shows NO_KEY.
			sText = NO_KEY;
		}
		setText(sText);
	}

	public Control getCtrl() {
		return composite;
	}

	public void setData(String key, Object data) {
		text.setData(key, data);
	}

	public Object getData(String key) {
		return text.getData(key);
	}

	public void setEnabled(boolean arg) {
		text.setEnabled(arg);
	}

	public boolean getEnabled() {
		return text.isEnabled();
	}

	public boolean isEnabled() {
		return text.isEnabled();
	}

	public void setLayoutData(GridData gd) {
		composite.setLayoutData(gd);
	}

	public boolean setFocus() {
		return text.setFocus();
	}

	private KeyAdapter createKeyListener() {
		return new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				onKeyDown(e.keyCode, e.stateMask);
			}

			public void keyReleased(KeyEvent e) {
				onKeyUp(e.keyCode, e.stateMask);

			}
		};
	}

	private void onKeyDown(int key, int state) {
		String sText = text.getText();
		if (state == SWT.NONE) { // one left key set?
			if (banKeys.containsKey(key)) {// ban key?
				// Backspace is a default ban key but clears the value instead. After
				// useDefaultBanKeys(false), backspace reaches the specific-key branch and is
				// accepted as a hot key.
				if (key == SWT.BS) {
					sText = NO_KEY;// set no key
					value = NONE;
					hotKeyComplite = false;
				} else {
					showErr(key, state); // show err msg
					hotKeyComplite = false;
				}
			} else { // possible set key
				sText = specificKeys.get(key); // possible special key
				if (sText == null) { // normal key?
					sText = String.valueOf((char) key).toUpperCase();
					hotKeyComplite = true; // one normal key is complite set
				} else if (!containKey(flagKeys, key)) { // checked not special
															// key?
					hotKeyComplite = true;
				} else {
					hotKeyComplite = false;
				}
			}
		} else { // flag key set
			// Ban entries are keyed by modifier bits OR'd with the key code. A banned combination
			// must be registered in that same form, or it will not match here.
			int combo = state | key; // compute possible flags key
			if (!banKeys.containsKey(combo)) { // possible flags key set
				sText = specificKeys.get(key); // possible special key
				if (sText == null) { // normal key?
					sText = String.valueOf((char) key).toUpperCase();
					hotKeyComplite = true; // one normal key is complite set
				} else if (!containKey(flagKeys, key)) { // checked not special
															// key?
					hotKeyComplite = true;
				} else {
					hotKeyComplite = false;
				}
				sText = getFlagsText(state) + sText;
			} else { // one of flags push
				showErr(key, state);
				hotKeyComplite = false;
			}
		}

		if (hotKeyComplite) { // return key push of press
			// Stores the same encoding that getValue returns as a decimal string and setValue
			// parses back.
			value = key | state;
		}
		setText(sText);

	}

	/**
	 * Releasing a modifier before a key has completed the combination restores the text of the
	 * last committed value. This discards a preview such as "CTRL + ".
	 */
	private void onKeyUp(int key, int state) {
		if (!hotKeyComplite
				&& (key == SWT.CTRL || key == SWT.SHIFT || key == SWT.ALT)) {
			setValue(value);
			hotKeyComplite = false;
		}
	}

	private boolean containKey(Integer[] array, int key) {
		for (int i = 0; i < array.length; i++) { // check has key in array
			if (array[i] == key) {
				return true;
			}
		}
		return false;
	}

	private String getFlagsText(int state) {
		int ctrl = state & SWT.CTRL;
		int alt = state & SWT.ALT;
		int shift = state & SWT.SHIFT;
		// Modifier names are always joined in the order CTRL, ALT, SHIFT, whatever order they were
		// pressed in. An absent bit gives 0, which has no entry, so it adds nothing.
		String result = specificKeys.get(ctrl);
		if (result == null) {
			result = ""; //$NON-NLS-1$
		}
		String tmp = specificKeys.get(alt);

		if (tmp != null) {
			result += tmp;
		}
		tmp = specificKeys.get(shift);
		if (tmp != null) {
			result += tmp;
		}
		return result;
	}

	public void useDefaultBanKeys(boolean arg) {
		if (arg) {
			for (int i = 0; i < defaultBanKey.length; i++) {
				banKeys.put(defaultBanKey[i], NO_TASK);
			}
		} else {
			for (int i = 0; i < defaultBanKey.length; i++) {
				if (banKeys.containsKey(defaultBanKey[i])) {
					banKeys.remove(defaultBanKey[i]);
				}
			}
		}
	}

	public void addBanKey(int key, String task) {
		// Never overwrites the task of an existing ban, and never bans the current value.
		if (!banKeys.containsKey(key) && key != value) {
			banKeys.put(key, task);
		}
	}

	public void addBanKey(HashMap<Integer, String> array) {
		Iterator<Integer> it = array.keySet().iterator();
		while (it.hasNext()) {
			Integer key = (Integer) it.next();
			addBanKey(key, array.get(key));
		}
	}

	public boolean removeBanKey(int key) {
		if (banKeys.containsKey(key)) {
			banKeys.remove(key);
			return true;
		}
		return false;
	}

	public void showMessage(String sText, int style) {
		// The popup is created on the first message.
		if (pop == null) {
			pop = new DpPopUp(text);
		}
		sText = DebetApp.UR(sText);
		pop.showPop(sText, style);
	}

	public void showErr(String sText) {
		showMessage(sText, 2);
	}

	/**
	 * Errors 0 and 1 are used without and with modifiers. Errors 2 and 3 are the same cases with
	 * the owning task's name appended.
	 */
	public void showErr(int key, int state) {
		String task = banKeys.get(key | state);
		if (task != null && !task.equals(NO_TASK)) {
			if (state == SWT.NONE) {
				showErr(DebetApp.UR(error[2]) + task);
			} else {
				showErr(DebetApp.UR(error[3]) + task);
			}
		} else {
			if (state == SWT.NONE) {
				showErr(DebetApp.UR(error[0]));
			} else {
				showErr(DebetApp.UR(error[1]));
			}
		}
	}

	private void createSpecificKeys() {
		specificKeys.put(SWT.F1, "F1"); //$NON-NLS-1$
		specificKeys.put(SWT.F2, "F2"); //$NON-NLS-1$
		specificKeys.put(SWT.F3, "F3"); //$NON-NLS-1$
		specificKeys.put(SWT.F4, "F4"); //$NON-NLS-1$
		specificKeys.put(SWT.F5, "F5"); //$NON-NLS-1$
		specificKeys.put(SWT.F6, "F6"); //$NON-NLS-1$
		specificKeys.put(SWT.F7, "F7"); //$NON-NLS-1$
		specificKeys.put(SWT.F8, "F8"); //$NON-NLS-1$
		specificKeys.put(SWT.F9, "F9"); //$NON-NLS-1$
		specificKeys.put(SWT.F10, "F10"); //$NON-NLS-1$
		specificKeys.put(SWT.F11, "F11"); //$NON-NLS-1$
		specificKeys.put(SWT.F12, "F12"); //$NON-NLS-1$
		specificKeys.put(SWT.PAGE_UP, "PAGE_UP"); //$NON-NLS-1$
		specificKeys.put(SWT.PAGE_DOWN, "PAGE_DOWN"); //$NON-NLS-1$
		specificKeys.put(SWT.HOME, "HOME"); //$NON-NLS-1$
		specificKeys.put(SWT.END, "END"); //$NON-NLS-1$
		specificKeys.put(SWT.INSERT, "INSERT"); //$NON-NLS-1$
		specificKeys.put(SWT.ARROW_DOWN, "DOWN"); //$NON-NLS-1$
		specificKeys.put(SWT.ARROW_LEFT, "LEFT"); //$NON-NLS-1$
		specificKeys.put(SWT.ARROW_RIGHT, "RIGHT"); //$NON-NLS-1$
		specificKeys.put(SWT.ARROW_UP, "UP"); //$NON-NLS-1$
		specificKeys.put(SWT.SCROLL_LOCK, "SCROLL_LOCK"); //$NON-NLS-1$
		specificKeys.put(SWT.NUM_LOCK, "NUM_LOCK"); //$NON-NLS-1$
		specificKeys.put(SWT.CAPS_LOCK, "CAPS_LOCK"); //$NON-NLS-1$
		specificKeys.put(SWT.CTRL, "CTRL + "); //$NON-NLS-1$
		specificKeys.put(SWT.ALT, "ALT + "); //$NON-NLS-1$
		specificKeys.put(SWT.SHIFT, "SHIFT + "); //$NON-NLS-1$
		specificKeys.put((int) SWT.BS, "BACK SPACE"); //$NON-NLS-1$
		specificKeys.put((int) SWT.TAB, "TAB"); //$NON-NLS-1$
		specificKeys.put((int) SWT.ESC, "ESC"); //$NON-NLS-1$
		specificKeys.put((int) SWT.CR, "ENTER"); //$NON-NLS-1$
		specificKeys.put(SWT.PAUSE, "PAUSE"); //$NON-NLS-1$
		specificKeys.put((int) SWT.DEL, "DELETE"); //$NON-NLS-1$
		specificKeys.put(SWT.PRINT_SCREEN, "PRINT SCREEN"); //$NON-NLS-1$
		specificKeys.put((int) SWT.SPACE, "SPACE"); //$NON-NLS-1$
	}
}
