/*
 * Shows a modal SWT dialog with a wrapped message label, an optional checkbox and a row of push
 * buttons built from the characters of a mode string. A constructor creates the shell, the label,
 * any checkbox and an empty button panel. open() then turns each known mode character into a
 * localized button, packs and centres the shell, and runs an event loop until the shell is
 * disposed. A button click records its character and the checkbox state and closes the shell, so
 * getResult, isChecked and isForAll give meaningful values only after open() returns.
 */
package org.ixvefen.DebetApp;

import org.ixvefen.DebetApp.DpControls.DpCheck;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Диалоговое окно с произвольными кнопками и сообщением
 * 
 */
public class DpMsgBox {
	/**
	 * Dialog window; both constructors add APPLICATION_MODAL and TITLE to its style, and it is
	 * disposed when a button closes it.
	 */
	Shell shell;

	/** Параметр, определяющий язык */
	int nLang = 1;

	/**
	 * Строка, в которой при закрытии диалога будет помещен символ нажатой кнопки
	 */
	protected String sRet = "";

	/**
	 * Набор символов-указателей кнопок; символ '!' добавляет чекбокс
	 * "для всех"
	 */
	protected String mode = "";

	/**
	 * Message label; setMessage replaces its text while the shell is alive.
	 */
	Label lbl;

	/**
	 * Starts empty; open() adds the buttons, and a justified RowLayout spreads them across the
	 * row.
	 */
	Composite btnComp;

	/**
	 * Created only by the five-argument constructor, when the checkbox text is empty and mode
	 * contains '!'; otherwise null.
	 */
	DpCheck checkForAll = null;

	/**
	 * Created only when the five-argument constructor receives non-empty checkbox text; it then
	 * replaces the "for all" checkbox.
	 */
	DpCheck checkSaveRes = null;

	/** Результат чекбокса 'для всех' */
	boolean bAll = false;

	/** Результат действия чек-бокса */
	boolean bChecked = false;

	/** Метод локализации */
	public String ru(String sRu, String sUk) {
		// Any nLang other than 1 selects the second argument, so after setLanguage(2), ru("a",
		// "b") returns "b".
		return nLang == 1 ? sRu : sUk;
	}

	/**
	 * Основное окно
	 * 
	 * @param par
	 *            Родительский шелл
	 * @param sMod
	 *            Набор указателей кнопок
	 * @param style
	 *            Стиль окна
	 */
	public DpMsgBox(Shell par, String sMod, int style) {
		mode = sMod;
		// The caller's bits are kept and the modal and title bits are ORed in, so SWT.CLOSE
		// becomes CLOSE | APPLICATION_MODAL | TITLE.
		style |= SWT.APPLICATION_MODAL | SWT.TITLE;
		if (par == null)
			shell = new Shell(Display.getDefault(), style);
		else
			shell = new Shell(par, style);
		// The label starts empty and is filled later through setMessage; no checkbox is created
		// here, so isChecked and isForAll stay false.
		_buildInterface(null);
	}

	/**
	 * Экранное окно с сообщением
	 * 
	 * @param par
	 *            Родительский шелл
	 * @param sMod
	 *            Набор указателей кнопок
	 * @param sMsg
	 *            Текст сообщения
	 * @param sCapt
	 *            Заголовок окна
	 * @param sCheck
	 *            Текст для чек-бокса
	 */
	public DpMsgBox(Shell par, String sMod, String sMsg, String sCapt,
			String sCheck) {
		mode = sMod;

		// Unlike the three-argument constructor, the style is fixed and always includes a close
		// control.
		int style = SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE;
		if (par == null)
			shell = new Shell(Display.getDefault(), style);
		else
			shell = new Shell(par, style);
		shell.setText(sCapt);

		// формируем визуальные объекты
		GridLayout gl = new GridLayout(1, false);
		shell.setLayout(gl);
		// A height of 0 leaves the height unconstrained; only the 300-pixel width minimum applies.
		shell.setMinimumSize(300, 0);

		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.minimumWidth = 250;

		lbl = new Label(shell, SWT.WRAP);
		lbl.setText(sMsg);
		lbl.setLayoutData(gd);

		// Only one checkbox is ever created: non-empty checkbox text wins over the '!' marker in
		// mode.
		if (!"".equals(sCheck)) {
			checkSaveRes = new DpCheck(shell);
			checkSaveRes.setText(sCheck);
		} else {
			// Если в наборе есть '!', предусматриваем чекбокс "для всех"
			if (mode.indexOf('!') != -1) {
				checkForAll = new DpCheck(shell);
				checkForAll.setText(DebetApp.UR(Messages
						.getString("DpMsgBox.FORALL")));
			}
		}

		// панель кнопок
		gd = new GridData();
		gd.horizontalAlignment = GridData.CENTER;
		gd.minimumWidth = 250;

		// Buttons are added in open(), not here, so a setLanguage call made after construction
		// still decides their captions.
		btnComp = new Composite(shell, SWT.NONE);
		btnComp.setLayoutData(gd);
		RowLayout rl = new RowLayout();
		rl.justify = true;
		btnComp.setLayout(rl);

		shell.setImage(DebetApp.getImage(DebetApp.getAppPlugLoc()
				+ "icons/debet.gif"));
	}

	/**
	 * Builds the label and button panel for the three-argument constructor, without any checkbox.
	 */
	private void _buildInterface(String sMsg) {
		// формируем визуальные объекты
		GridLayout gl = new GridLayout(1, false);
		shell.setLayout(gl);
		shell.setMinimumSize(300, 0);

		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.minimumWidth = 250;

		lbl = new Label(shell, SWT.WRAP);
		if (sMsg != null)
			setText(sMsg);
		lbl.setLayoutData(gd);

		// панель кнопок
		gd = new GridData();
		gd.horizontalAlignment = GridData.CENTER;
		gd.minimumWidth = 250;

		btnComp = new Composite(shell, SWT.NONE);
		btnComp.setLayoutData(gd);
		RowLayout rl = new RowLayout();
		rl.justify = true;
		btnComp.setLayout(rl);

		shell.setImage(DebetApp.getImage(DebetApp.getAppPlugLoc()
				+ "icons/debet.gif"));
	}

	/**
	 * Characters the switch does not list, including '!', add no button, and a repeated character
	 * adds a second button. For example, mode "yn!" gives Yes and No buttons, plus the "for all"
	 * checkbox when there is no checkbox text.
	 */
	public void open() {
		// парсим строку режима и добавляем кнопки
		for (int j = 0; j < mode.length(); j++) {
			switch (mode.charAt(j)) {
			case 'y':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_YES"), Messages
						.getString("DebetApp.UA_YES")));
				break;
			case 'n':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_NO"), Messages
						.getString("DebetApp.UA_NO")));
				break;
			case 'a':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_ALL"), Messages
						.getString("DebetApp.UA_ALL")));
				break;
			case 'c':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_CANCEL"), Messages
						.getString("DebetApp.UA_CANCEL")));
				break;
			case 's':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_STOP"), Messages
						.getString("DebetApp.UA_STOP")));
				break;
			case 'o':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_CONTINUE"), Messages
						.getString("DebetApp.UA_CONTINUE")));
				break;
			case 'i':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_IGNOR"), Messages
						.getString("DebetApp.UA_IGNOR")));
				break;
			case 'r':
				addButton(mode.charAt(j), Messages.getString("DebetApp.RU_REPLY"));
				break;
			case '*':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_FIX"), Messages
						.getString("DebetApp.UA_FIX")));
				break;
			case 'k':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_PROPUST"), Messages
						.getString("DebetApp.UA_PROPUST")));
				break;
			case 'z':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_REPLACE"), Messages
						.getString("DebetApp.UA_REPLACE")));
				break;
			case 'p':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_OPEN"), Messages
						.getString("DebetApp.UA_OPEN")));
				break;
			case 'f':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_FIND"), Messages
						.getString("DebetApp.UA_FIND")));
				break;
			case 'q':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_EXIT"), Messages
						.getString("DebetApp.UA_EXIT")));
				break;
			case 't':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_NEXT"), Messages
						.getString("DebetApp.UA_NEXT")));
				break;
			case '-':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_DEL"), Messages
						.getString("DebetApp.UA_DEL")));
				break;
			case '+':
				addButton(mode.charAt(j), ru(Messages
						.getString("DebetApp.RU_ADD"), Messages
						.getString("DebetApp.UA_ADD")));
				break;
			default:
				break;
			}
		}

		// Packing after the buttons are added sizes the shell to fit them.
		shell.pack();

		Point p = shell.getSize();
		Rectangle rect = Display.getDefault().getPrimaryMonitor()
				.getClientArea();
		// центрируем по монитору родительского окна
		if (shell.getParent() != null)
			rect = shell.getParent().getMonitor().getClientArea();

		// Centres the shell in the client area. For example, a 1920x1080 area and a 400x150 shell
		// place it at (760, 465).
		shell.setLocation((rect.width - p.x) / 2, (rect.height - p.y) / 2);

		shell.open();
		// The local event loop makes open() block until the shell is disposed. If the window is
		// closed without a button, sRet stays "" and the flags stay false.
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch())
				shell.getDisplay().sleep();
		}
	}

	/**
	 * Affects only captions chosen later in open(), not text that is already set.
	 */
	public void setLanguage(int nLang) {
		this.nLang = nLang;
	}

	/**
	 * Добавляет кнопку
	 * 
	 */
	private void addButton(char key, String text) {
		Button btn = new Button(btnComp, SWT.PUSH);
		btn.setText(text);
		// -1, -1 lets each button take its preferred size.
		RowData data = new RowData(-1, -1);
		btn.setLayoutData(data);
		btn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Each listener captures its own key, so the click reports that button's mode
				// character.
				btnClick(key);
			}
		});
		// стрелки переключают фокус между кнопками как Tab
		btn.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_ARROW_NEXT) {
					// Cancelling the default arrow traversal and moving with TAB traversal lets
					// the arrow keys step between buttons.
					e.doit = false;
					btn.traverse(SWT.TRAVERSE_TAB_NEXT);
				}

				if (e.detail == SWT.TRAVERSE_ARROW_PREVIOUS) {
					e.doit = false;
					btn.traverse(SWT.TRAVERSE_TAB_PREVIOUS);
				}
			}
		});
	}

	/** Действие при нажатии на кнопку */
	private void btnClick(char key) {
		// запоминаем нажатую кнопку и состояние чекбоксов
		sRet = String.valueOf(key);

		// At most one of the two checkboxes exists, so only one of these branches can run.
		if (checkForAll != null)
			bAll = checkForAll.isChecked();
		if (checkSaveRes != null) {
			bChecked = checkSaveRes.isChecked();
			// In save-result mode isForAll mirrors isChecked.
			bAll = bChecked;
		}

		// close() disposes the shell, which ends the event loop in open().
		shell.close();
	}

	/**
	 * Возвращает код нажатой кнопки
	 * 
	 * @return код кнопки
	 */
	public String getResult() {
		// "" until a button is pressed, then a single mode character such as "y".
		return sRet;
	}

	public boolean isChecked() {
		return bChecked;
	}

	public boolean isForAll() {
		return bAll;
	}

	public void setText(String text) {
		// Sets the window title, not the message. The check skips the call once the dialog has
		// closed.
		if (shell != null && !shell.isDisposed())
			shell.setText(text);
	}

	public void setMessage(String message) {
		// The check skips the call if the label does not exist or has been disposed.
		if (lbl != null && !lbl.isDisposed())
			lbl.setText(message);
	}
}
