/*
 * A composite of a single-line text and a "..." button that fills the text with a directory picked
 * in a dialog. Losing focus and closing the dialog both run validate(), which hands this control
 * to the task's registered checks. The doValidate flag is cleared around that call, so a focus
 * change caused by a check does not start another check. Subclasses replace onBtnClick() to open
 * other choosers; the value is the text content.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Поле выбора каталога: текст пути и кнопка, открывающая диалог выбора.
 * Основа DpFileChooser и DpColorChooser, которые переопределяют onBtnClick()
 */
public class DpDirChooser extends Composite implements IDpInputControl {
	protected Text text;
	private Button btn;
	private DpTask task = null;
	private boolean doValidate = true;

	public DpDirChooser(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 1;
		setLayout(gl);
		text = new Text(this, SWT.BORDER | SWT.SINGLE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.addTraverseListener(new DpTraverseListener());
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				validate();
			}
		});
		btn = new Button(this, SWT.PUSH);
		btn.setText("...");
		btn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				onBtnClick();
			}
		});
	}

	//выбор каталога; путь попадает в текстовое поле
	protected void onBtnClick() {
		DirectoryDialog dd = new DirectoryDialog(getShell());
		// The dialog opens at the current path. Cancelling returns null and leaves the text as it
		// was, but validation still runs.
		dd.setFilterPath(text.getText());
		String sDir = dd.open();
		if (sDir != null)
			text.setText(sDir);
		validate();
	}

	//выполняет проверки, зарегистрированные в задаче через setValid
	public boolean validate() {
		// Without a task, while a check is already running, or after setValidate(false), the value
		// counts as valid.
		if (task == null || !doValidate)
			return true;
		// Guards against re-entry while the task's checks run.
		doValidate = false;
		boolean bRet = task.validate(this);
		doValidate = true;
		return bRet;
	}

	public void setTask(DpTask task) {
		this.task = task;
	}

	public void setFormToolkit(FormToolkit toolkit) {
		toolkit.adapt(text, true, true);
		toolkit.adapt(btn, true, true);
	}

	public Button getButton() {
		return btn;
	}

	public Object getValue() {
		return text.getText();
	}

	public void setValue(Object value) {
		// A null value is shown as empty text.
		text.setText(value == null ? "" : value.toString());
	}

	/**
	 * Masks are not supported; getMask always returns an empty string.
	 */
	public void setMask(String mask) {
	}

	public String getMask() {
		return "";
	}

	public boolean setFocus() {
		return text.setFocus();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The text and the button are switched together with the composite.
		text.setEnabled(enabled);
		btn.setEnabled(enabled);
	}

	public Control getCtrl() {
		return this;
	}

	public void setValidate(boolean validate) {
		doValidate = validate;
	}
}
