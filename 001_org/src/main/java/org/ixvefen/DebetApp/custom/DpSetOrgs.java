/*
 * Shows a modal SWT dialog that edits one organization XML element. The dialog covers the
 * element's attributes (title, server or path, database type, settings directory, shared value,
 * authorization flag) and its child elements, each shown as a two-column table row of element name
 * and text. The constructor builds the widgets, then fills them from the element through fillTbl,
 * and open runs the event loop until the shell is disposed. onSave writes everything back,
 * rebuilding every child except STRU from the table rows, and sets the return code to SWT.OK.
 * Cancel only disposes the shell, so the code stays SWT.CANCEL.
 */
package org.ixvefen.DebetApp.custom;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.DpDirChooser;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DpSetOrgs implements KeyListener {

	private Display display;
	private Shell shell;
	private Composite head;
	private Group body;
	private Composite bott;

	private Text header;
	private Text path;
	private Button btnPath;
	private Combo subd;
	private Table tbl;

	private Button btnSave;
	private Button btnCnsl;
	private Button btnAdtn;

	private Label lblServ;

	private Element orgEl;

	private TableViewer tblViewer;
	private Label lblPth;
	private DpDirChooser dirChooser;
	private Label lblUseForAll;
	private Button chkUseForAll;
	private Text txtUseForAll;
	private Button chkUseAuthorization;
	private Label lblUseAuthorization;

	/**
	 * Stays SWT.CANCEL unless onSave runs to its end, so closing the window or pressing Cancel
	 * reports CANCEL.
	 */
	private int retCode = SWT.CANCEL;

	/**
	 * Meant to be read after open has returned, because only then is the dialog's outcome final.
	 */
	public int gerReturnCode() {
		return retCode;
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so an empty value here
	 * means unset and leaves fields and checkboxes at their defaults.
	 */
	private void fillTbl() {
		header.setText(orgEl.getAttribute("TEXT"));
		path.setText(orgEl.getAttribute("SERVER"));
		subd.setText(orgEl.getAttribute("SUBD"));

		dirChooser.setValue(orgEl.getAttribute("DOCPARPATH"));

		String sUseForAll = orgEl.getAttribute("USEFORALL");
		if (!"".equals(sUseForAll)) {
			chkUseForAll.setSelection(true);
			txtUseForAll.setText(sUseForAll);
		}

		String sUseAuthorize = orgEl.getAttribute("USEAUTHORIZE");
		if (!"".equals(sUseAuthorize)) {
			chkUseAuthorization.setSelection(true);
		}

		// Uses the same enable pairing as the checkbox listener: a shared value replaces the
		// per-row table, so only one of the two is editable.
		tbl.setEnabled(!chkUseForAll.getSelection());
		txtUseForAll.setEnabled(chkUseForAll.getSelection());

		NodeList nodes = orgEl.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node tmpNod = nodes.item(i);
			// Nodes such as text and comments have DOM names starting with '#', for example
			// "#text" for whitespace between elements. STRU is kept out of the table, and onSave
			// leaves it untouched.
			if (tmpNod.getNodeName().charAt(0) != '#'
					&& !tmpNod.getNodeName().equals("STRU")) {
				TableItem tblItm = new TableItem(tbl, SWT.NONE);
				tblItm.setData(tblItm);
				tblItm.setText(new String[] { tmpNod.getNodeName(),
						tmpNod.getTextContent() });
			}
		}
		// On an empty table index 0 is out of range, and SWT ignores it, so nothing is selected.
		tbl.setSelection(0);

	}

	/**
	 * createTableViewer and fillTbl run last because they need every widget. The combo's modify
	 * listener uses lblServ and btnPath, which exist by the time fillTbl sets the combo text.
	 */
	public DpSetOrgs(Element orgElm) {
		this.orgEl = orgElm;
		display = Display.getDefault();
		shell = new Shell(DebetApp.getDefault().getMainShell(),
				SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		GridLayout gl = new GridLayout();
		shell.setLayout(gl);
		shell.setText(DebetApp.UR(Messages.getString("DpSetOrgs.BASE_PARAM")));

		head = new Composite(shell, SWT.SHADOW_NONE);
		GridLayout headgl = new GridLayout();
		// Rows of the six columns: header 4 plus btnAdtn 2; label, combo, lblServ and pathComp
		// 1+1+1+3; lblPth plus dirChooser 1+5; then the checkboxes and txtUseForAll span all 6.
		headgl.numColumns = 6;
		head.setLayout(headgl);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		head.setLayoutData(gd);

		body = new Group(shell, SWT.SHADOW_NONE);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessVerticalSpace = true;
		body.setLayoutData(gd);
		body.setLayout(new FillLayout());

		header = new Text(head, SWT.BORDER);
		header.setText(DebetApp.UR(Messages
				.getString("DpSetOrgs.ORGANIZATION")));
		// gd is still the GridData object just assigned to body, so these settings change that
		// same object.
		gd.horizontalSpan = 4;
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		header.setLayoutData(gd);

		btnAdtn = new Button(head, SWT.PUSH);
		btnAdtn.setText(DebetApp.UR(Messages.getString("DpSetOrgs.CUSTOM")
				+ " >>"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.FILL;
		btnAdtn.setLayoutData(gd);
		btnAdtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onAdtn();
			}
		});

		Label lblSUBD = new Label(head, SWT.LEAD);
		lblSUBD.setText(DebetApp.UR(Messages.getString("DpSetOrgs.SUBD_UR")));
		subd = new Combo(head, SWT.READ_ONLY | SWT.DROP_DOWN);
		gd = new GridData();
		subd.setLayoutData(gd);
		subd.add("ORACLE");
		subd.add("MYSQL");
		subd.add("MSSQL");
		subd.add("SYBASE");
		subd.add("DERBY");
		subd.add("DB2");
		subd.add("POSTGRE");
		subd.add("HSQLDB");
		subd.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// embedded databases are addressed by a directory, the others by a server
				if ("DERBY".equalsIgnoreCase(subd.getText())
						|| "HSQLDB".equalsIgnoreCase(subd.getText())) {
					lblServ.setText(DebetApp.UR(Messages
							.getString("DpSetOrgs.PATH")));
					btnPath.setVisible(true);
				} else {
					lblServ.setText(DebetApp.UR(Messages
							.getString("DpSetOrgs.SERVER")));
					btnPath.setVisible(false);
				}
			}
		});

		// The combo's modify listener later swaps this text between the path and server labels.
		lblServ = new Label(head, SWT.LEAD);
		lblServ.setText(DebetApp.UR(Messages.getString("DpSetOrgs.SERVER")));

		Composite pathComp = new Composite(head, SWT.SHADOW_NONE);
		GridLayout lt = new GridLayout();
		lt.numColumns = 2;
		lt.horizontalSpacing = 0;
		lt.verticalSpacing = 0;
		lt.marginHeight = 0;
		lt.marginWidth = 0;
		pathComp.setLayout(lt);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 3;
		gd.horizontalAlignment = SWT.FILL;
		pathComp.setLayoutData(gd);

		path = new Text(pathComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		path.setLayoutData(gd);

		btnPath = new Button(pathComp, SWT.PUSH);
		btnPath.setText("...");
		btnPath.setVisible(false);

		int btnSize = 19;
		// Makes the browse button square, with its side equal to the text field's preferred
		// height; the initial 19 is always overwritten.
		btnSize = path.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		gd = new GridData(btnSize, btnSize);
		gd.horizontalAlignment = GridData.END;
		btnPath.setLayoutData(gd);

		btnPath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dd = new DirectoryDialog(btnPath.getShell());
				// open returns null when the dialog is cancelled, and the current path is then
				// kept.
				String sPath = dd.open();
				if (sPath != null)
					path.setText(sPath);
			}
		});

		lblPth = new Label(head, SWT.LEAD);
		lblPth.setText(DebetApp.UR(Messages.getString("DpSetOrgs.SETTINGS")));
		dirChooser = new DpDirChooser(head);
		gd = new GridData();
		gd.horizontalSpan = 5;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		dirChooser.setLayoutData(gd);

		chkUseAuthorization = new Button(head, SWT.CHECK | SWT.RIGHT);
		gd = new GridData();
		gd.horizontalSpan = 6;
		chkUseAuthorization.setLayoutData(gd);
		chkUseAuthorization.setText(DebetApp.UR(Messages
				.getString("DpSetOrgs.USE_AUT_PAR")));

		chkUseForAll = new Button(head, SWT.CHECK | SWT.RIGHT);
		chkUseForAll.setText(DebetApp.UR(Messages
				.getString("DpSetOrgs.USE_FOR_ALL_LBL")));
		gd = new GridData();
		gd.horizontalSpan = 6;
		chkUseForAll.setLayoutData(gd);
		chkUseForAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				tbl.setEnabled(!chkUseForAll.getSelection());
				txtUseForAll.setEnabled(chkUseForAll.getSelection());
			}
		});

		txtUseForAll = new Text(head, SWT.LEFT | SWT.BORDER);
		gd = new GridData();
		gd.horizontalSpan = 6;
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		txtUseForAll.setLayoutData(gd);
		txtUseForAll.setEnabled(false);

		// Column 0 holds the child element name and column 1 its text content, matching what
		// fillTbl writes and onSave reads.
		tbl = new Table(body, SWT.FULL_SELECTION);
		TableColumn colMark = new TableColumn(tbl, SWT.LEFT);
		colMark.setMoveable(true);
		TableColumn colPath = new TableColumn(tbl, SWT.LEFT);
		colPath.setMoveable(true);
		colPath.setText(DebetApp.UR(Messages.getString("DpSetOrgs.DB_NAME")));
		colPath.setResizable(false);
		colMark.setText(DebetApp.UR(Messages.getString("DpSetOrgs.LABEL")));
		colMark.setResizable(false);
		colPath.setWidth(325);
		colMark.setWidth(100);

		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);

		tbl.addKeyListener(this);
		tbl.setToolTipText(DebetApp.UR(Messages
				.getString("DpSetOrgs.FOR_ADD_AND_DEL")));

		bott = new Composite(shell, SWT.SHADOW_NONE);
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		bott.setLayoutData(gd);
		RowLayout botgl = new RowLayout();
		// The wide left margin pushes Save and Cancel toward the right edge.
		botgl.marginLeft = 300;
		botgl.marginRight = 3;
		bott.setLayout(botgl);

		btnSave = new Button(bott, SWT.PUSH);
		btnSave.setText(DebetApp.UR(Messages.getString("DpSetOrgs.SAVE")));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onSave();
			}
		});

		btnCnsl = new Button(bott, SWT.PUSH);
		btnCnsl.setText(DebetApp.UR(Messages.getString("DpSetOrgs.CANCEL")));
		btnCnsl.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onCnsl();
			}
		});

		createTableViewer();
		fillTbl();
		shell.redraw();
	}

	/**
	 * Blocks until onSave, onCnsl or the window's close button disposes the shell; the caller then
	 * reads gerReturnCode.
	 */
	public void open() {
		shell.pack();
		shell.open();
		shell.layout(true);
		while (!shell.isDisposed())
			if (!shell.getDisplay().readAndDispatch())
				shell.getDisplay().sleep();
	}

	private void onAdtn() {
		// Passes the same element, so both dialogs work on one DOM node.
		DpSetAdtn frmAdtn = new DpSetAdtn(orgEl);
		frmAdtn.open();
	}

	/**
	 * Every child except STRU is dropped and rebuilt from the table, so rows deleted in the dialog
	 * disappear from the element.
	 */
	private void onSave() {
		Document doc = orgEl.getOwnerDocument();

		Node tmpN = orgEl.getFirstChild();
		while (tmpN != null) {
			// The next sibling is read before removal, because a removed node is detached and its
			// own next sibling would no longer lead through the list.
			Node nextN = tmpN.getNextSibling();
			if (!tmpN.getNodeName().equals("STRU"))
				orgEl.removeChild(tmpN);
			tmpN = nextN;
		}
		orgEl.setAttribute("SERVER", path.getText());
		orgEl.setAttribute("SUBD", subd.getText());
		orgEl.setAttribute("TEXT", header.getText());
		orgEl.setAttribute("DOCPARPATH", (String) dirChooser.getValue());
		// Writing an empty string when unchecked makes fillTbl show the box unchecked the next
		// time the dialog opens.
		if (chkUseForAll.getSelection()) {
			orgEl.setAttribute("USEFORALL", txtUseForAll.getText());
		} else {
			orgEl.setAttribute("USEFORALL", "");
		}

		if (chkUseAuthorization.getSelection()) {
			// Any non-empty value counts as checked when loading; "1" is what is stored.
			orgEl.setAttribute("USEAUTHORIZE", "1");
		} else {
			orgEl.setAttribute("USEAUTHORIZE", "");
		}

		for (int nBase = 0; nBase < tbl.getItemCount(); nBase++) {
			TableItem ti = tbl.getItem(nBase);
			// Skips rows whose name is still empty, such as a row added with Insert but never
			// edited. createElement throws a DOMException for a name that is not a valid XML name.
			if (!ti.getText(0).equals("")) {
				Element newNod = doc.createElement(ti.getText(0));
				newNod.setTextContent(ti.getText(1));
				// TableItem.getText() returns column 0, so only children named SYS or SPAR get no
				// MODE attribute; every other child gets an empty one.
				if (!ti.getText().equals("SYS") && !ti.getText().equals("SPAR")) {
					newNod.setAttribute("MODE", "");
				}
				orgEl.appendChild(newNod);
			}
		}
		// Set only after all writes have succeeded, so an exception above leaves the code at
		// CANCEL.
		retCode = SWT.OK;
		shell.dispose();
	}

	private void onCnsl() {
		shell.dispose();
	}

	/**
	 * The column properties and the editor array follow the table's column order: label (element
	 * name) first, then path (text).
	 */
	private void createTableViewer() {
		tblViewer = new TableViewer(tbl);
		tblViewer
				.setColumnProperties(new String[] { "label", "path" });
		CellEditor[] editors = new CellEditor[2];
		editors[0] = new TextCellEditor(tbl);
		// the label becomes an XML element name, so these characters are rejected
		((Text) editors[0].getControl()).addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				String forbidden = "01234567890~ !@#$%^&*()+|-=\\{}[];':<>?/.,";
				// Each typed character is tested on its own; for example 'A' passes, while '7' or
				// '-' is refused by setting doit to false.
				e.doit = (forbidden.indexOf(String.valueOf(e.character)) < 0);
			}
		});
		editors[1] = new TextCellEditor(tbl);
		tblViewer.setCellEditors(editors);
		tblViewer.setCellModifier(new OrgPathModifier(tbl));
	}

	/**
	 * Only key releases are handled.
	 */
	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		if (e.widget.equals(tbl)) {
			// Insert appends an empty row, Delete removes the selected one
			if (e.keyCode == SWT.INSERT) {
				TableItem ti = new TableItem(tbl, SWT.NONE);
				ti.setData(ti);
				// Selects the new row, which is always last.
				tbl.setSelection(tbl.getItemCount() - 1);
			}
			if (e.keyCode == SWT.DEL) {
				// The index is -1 when nothing is selected, and nothing is removed then. Deleting
				// row 3 selects row 2; deleting row 0 passes -1, which SWT ignores, leaving no
				// selection.
				int nSel = tbl.getSelectionIndex();
				if (nSel >= 0) {
					tbl.remove(nSel);
					tbl.setSelection(nSel - 1);
				}
			}
		}
	}
}
