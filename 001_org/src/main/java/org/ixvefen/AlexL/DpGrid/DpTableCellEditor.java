/*
 * Builds and manages the in-place cell editor that a DpGrid opens on a KTable cell. createControl
 * picks a widget from the initial value's type, or from the field's dpType when no value is given:
 * a date picker, a check box, an option combo, or a masked text field. It attaches key and
 * traversal listeners that move the selection between editable columns and rows, or roll the row
 * back on ESC. close writes the widget's value back to the table model, detaches the listeners and
 * disposes the composite. The grid's isEditMode, editableRow and tableModel are read and changed
 * from here, so the grid and this editor share editing state.
 */
package org.ixvefen.AlexL.DpGrid;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;

import java.util.Date;
import java.util.HashMap;

import org.ixvefen.AlexL.JDBCManager.FieldInfo;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.DpCheck;
import org.ixvefen.DebetApp.DpControls.DpCombo;
import org.ixvefen.DebetApp.DpControls.DpDate;
import org.ixvefen.DebetApp.DpControls.DpTextEx;
import org.ixvefen.DebetApp.DpControls.IDpInputControl;
import org.ixvefen.DebetApp.DpControls.IDpTableEditCtrl;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class DpTableCellEditor extends KTableCellEditor {

	protected Text m_Text;

	IDpTableEditCtrl ctrl = null;
	DpGridColInfo colInfo = null;
	Object initValue = null;
	Composite EditorCtrl = null;
	DpGrid grid = null;
	/**
	 * Stored from the constructor; none of the methods here read it.
	 */
	boolean isLast = false; // это последий-активный виджет?

	//--------------------------------------------------------------------------------
	// вставляем эти слушатели в Combo, text, -look at createControl()
	//--------------------------------------------------------------------------------
	private KeyAdapter keyListener = new KeyAdapter() {
		// Only non-Enter keys are forwarded to onKeyPressed, because Enter is handled as a RETURN
		// traversal in travListener. Any exception thrown by the handler is dropped here.
		@Override
		public void keyPressed(KeyEvent e) {
			try {
				if (e.character != SWT.CR) {
					onKeyPressed(e);
				}
			} catch (Exception ex) {
			}
		}
	};

	//-----------------------------------------------------------------------------
	// слушатель нажатия клавиш
	//-----------------------------------------------------------------------------
	private TraverseListener travListener = new TraverseListener() {
		// TAB_NEXT and RETURN move the cell selection, arrow traversals are blocked, and ESC in
		// edit mode undoes the row; any other traversal goes to the base class onTraverse.
		public void keyTraversed(TraverseEvent e) {
			if (e.detail == SWT.TRAVERSE_TAB_NEXT
					|| e.detail == SWT.TRAVERSE_RETURN) {
				// убираем обработку нажатий табуляции и Enter
				e.doit = false;
				// Outside edit mode the Tab or Enter is only consumed, and the selection stays
				// where it is.
				if (!grid.isEditMode)
					return;
				// Only the first selected cell is used: x is the column and y is the row.
				Point p = m_Table.getCellSelection()[0];
				//--------------------------------------------------------------------------------
				// перейти, если не достигнут крайний ряд
				//--------------------------------------------------------------------------------
				int n = grid.findNextEdColumn(p.x - 1);
				// The column is passed to findNextEdColumn shifted down by one and shifted back by
				// n + 1. If it returns -1 there is no editable column to the right, so Enter moves
				// to the next row and Tab wraps within the row.
				if (n != -1) {
					m_Table.setSelection(n + 1, p.y, true);

				} else if (e.keyCode != SWT.TAB) {
					//--------------------------------------------------------------------------------
					// переход на следующую запись
					//--------------------------------------------------------------------------------
					// фокус в начало (вниз)
					n = grid.findNextEdColumn(-1);
					// получить режим работы в данный момент: редактирование
					// добавление
					// "MODE"='ADD' or 'EDIT' (for DpGrid class)
					String mode = grid.getSelectionKey("MODE").toString();
					//--------------------------------------------------------------------------------
					// проверка, не последняя-ли это запись в списке
					if ((p.y + 1) >= grid.tableModel.doGetRowCount()) {
						// On the last row the value is saved before onEndEditRow runs. In ADD mode
						// the selection is not moved.
						close(true); // уничтожить редактор
						grid.onEndEditRow();
						if (!"ADD".equals(mode)) {
							// установка  фокуса на конкретную ячейку
							m_Table.setSelection(n
									+ grid.nCheckedCol, p.y, true);
						}

					} else {
						// переход на 1-ю ячейку
						// следующей записи
						if (!"ADD".equals(mode)) {
							// следующая строка!
							m_Table.setSelection(n
									+ grid.nCheckedCol, p.y + 1, true);
						}
					}
				} else {
					// Tab на последней ячейке - в начало той же строки
					n = grid.findNextEdColumn(-1);
					// With Tab on the last editable column, the selection wraps to the first
					// editable column of the same row and the row does not change.
					m_Table.setSelection(n + grid.nCheckedCol, p.y, true);
				}
				return;
			} else if (e.detail == SWT.TRAVERSE_ARROW_NEXT
					|| e.detail == SWT.TRAVERSE_ARROW_PREVIOUS) {
				e.doit = false;
				return;

			}

			// This point is reached only for traversals other than Tab, Enter and the arrows. ESC
			// discards the row edits through UnEdit, clears the grid's edit state, resyncs the
			// recordset and redraws.
			if (e.keyCode == SWT.ESC && grid.isEditMode) {
				// обрабатываем ESC
				grid.tblSrc.UnEdit();
				grid.isEditMode = false;
				grid.editableRow = -1;
				grid.syncRecordset();
				grid.refresh();
				e.doit = false;
				return;

			}

			onTraverse(e);

		}
	};

	/**
	 * The value may be null. In that case createControl picks a default from the field's dpType.
	 */
	public DpTableCellEditor(DpGridColInfo ci, Object val, boolean isLast,
			DpGrid grid) {
		super();
		colInfo = ci;
		initValue = val;
		this.grid = grid;
		this.isLast = isLast;
	}

	@Override
	public void open(KTable table, int col, int row, Rectangle rect) {
		super.open(table, col, row, rect);
		// The table model keeps a reference to the open editor.
		grid.tableModel.setEditor(this);
	}

	/*
	 * @see de.kupzog.ktable.KTableCellEditor#close()
	 */
	@Override
	public void close(boolean save) {
		// Saving happens only while a widget exists. The value is copied into the model at
		// m_Col/m_Row before the listeners are removed.
		if (ctrl != null) {
			grid.tableModel.setEditor(this);
			if (save) {
				m_Model.setContentAt(m_Col, m_Row, ctrl.getObjValue());
			}
			//-------------------------------------------------------------------------------------------
			// снимаем слушатели с контрола
			if (ctrl instanceof IDpInputControl) {
				Control control = ((IDpInputControl) ctrl).getCtrl();
				control.removeKeyListener(keyListener);
				control.removeTraverseListener(travListener);
			}
			//-------------------------------------------------------------------------------------------
		}
		super.close(save);
		// The composite and the DpTask that createControl gave to a DpTextEx are disposed here.
		// ctrl is cleared only when a composite was created.
		if (EditorCtrl != null) {
			EditorCtrl.dispose();
			EditorCtrl = null;
			if (ctrl instanceof DpTextEx) {
				DpTask task = ((DpTextEx) ctrl).getTask();
				if (task != null)
					task.dispose();
			}
			ctrl = null;
		}
	}

	/**
	 * m_Table must be set first, because createControl uses it as the parent of the composite.
	 */
	public Control createControl(KTable parent) {
		m_Table = parent;
		return createControl();
	}

	/*
	 * @see de.kupzog.ktable.KTableCellEditor#createControl()
	 */
	@Override
	protected Control createControl() {
		// A zero-margin one-column GridLayout lets the single child widget fill the whole cell
		// rectangle.
		EditorCtrl = new Composite(m_Table, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		EditorCtrl.setLayout(gl);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Default values: datetime gives the current date, bit gives false, currency or double
		// gives 0.0, byte, short, long or counter gives Integer 0, and any other type gives an
		// empty string.
		if (initValue == null) {
			FieldInfo fi = grid.tblSrc.getFieldInfo(colInfo.getField());
			String dpType = fi.getDpType();
			// дату - сегодняшнюю, BOOL - false остальное - блыкать будет!
			if (dpType.equals("datetime")) {
				initValue = new java.util.Date();
			} else if (dpType.equals("bit")) {
				initValue = new Boolean(false);
			} else if (dpType.equals("currency")
					|| dpType.equals("double")) {
				initValue = new Double(0.0);
			} else if (dpType.equals("byte")
					|| dpType.equals("short")
					|| dpType.equals("long")
					|| dpType.equals("counter")) {
				initValue = new Integer(0);
			} else {
				initValue = new String("");
			}

		}
		// The widget is chosen by the runtime type of initValue and then stored as the composite's
		// data, so later code can reach it through EditorCtrl.getData().
		if (initValue instanceof Date) {
			DpDate dat = new DpDate(EditorCtrl, SWT.FLAT,
					"dmy", new DpTask(DebetApp.getDefault()), "");
			dat.setLayoutData(gd);
			dat.setValue(initValue);
			EditorCtrl.setData(dat);
		} else if (initValue instanceof Boolean) {
			DpCheck chk = new DpCheck(EditorCtrl);
			chk.setLayoutData(gd);
			chk.setValue(initValue);
			EditorCtrl.setData(chk);
		} else {
			// сразу заводим Combo
			if (colInfo.getEditOptonCount() != 0) {

				// The combo is filled in the iteration order of the HashMap key set, using the
				// first getEditOptonCount() keys.
				DpCombo cmb = new DpCombo(EditorCtrl, 12);
				cmb.setLayoutData(gd);
				// заполняем combo
				HashMap<Object, String> ops = colInfo.getEditOptions();
				Object[] keys = ops.keySet().toArray(new Object[ops.size()]);
				for (int i = 0; i < colInfo.getEditOptonCount(); i++) {
					cmb.addItem(keys[i], ops.get(keys[i]));
				}
				cmb.setValue(initValue);
				EditorCtrl.setData(cmb);

			} else {

				// пытаемся понять формат отображения
				String sFormat = colInfo.getFormat();
				sFormat = sFormat.trim();
				int style = 8388640;
				// для отображения
				if (sFormat.indexOf("f") != -1 && sFormat.indexOf(".") != -1) {
					// поддержка ввода цифр с плаваящей точкой
					style |= 0x20000;
				}
				DpTextEx txt = new DpTextEx(EditorCtrl, style, new DpTask(
						DebetApp.getDefault()), "");
				txt.getTextCtrl().setFont(grid.getFont());
				EditorCtrl.setData(txt);
				// количество цифр до
				if (initValue instanceof Integer) {
					// Integer values get a sign and twelve digit places. Other Numbers get a mask
					// taken from the format.
					txt.setMask("-############");
				} else if (initValue instanceof Number) {

					if (sFormat == null || sFormat.equals(""))
						txt.setMask("-############.####");
					else {
						String sMask = "-############.#####";
						// пытаемся разобрать формат
						if (sFormat.indexOf("d") != -1
								|| sFormat.indexOf("i") != -1) {
							sMask = "-############";
						} else {

							if (sFormat.indexOf("f") != -1) {
								// ищем точку
								int n = sFormat.indexOf('.');
								if (n == -1)
									sMask = "-############";
								else {
									// For "%10.2f", '.' is at index 3, so nDec is parsed from "10"
									// and nDrob from "2", and the mask becomes "-" followed by ten
									// "#", then ".", then two "#". If either parse fails, the
									// default five-decimal mask is kept.
									try {
										int nDec, nDrob;

										nDec = Integer.parseInt(sFormat
												.substring(1, n));
										nDrob = Integer.parseInt(sFormat
												.substring(n + 1, sFormat
														.length() - 1));
										sMask = "-";
										for (int i = 0; i < nDec; i++) {
											sMask += "#";
										}
										sMask += ".";
										for (int i = 0; i < nDrob; i++) {
											sMask += "#";
										}

									} catch (Exception e) {

									}
								}
							}
						}

						txt.setMask(sMask);
					}
				}
				// The value is set after the mask because the mask changes how the value is shown.
				txt.setLayoutData(gd);
				// обязательно после mask - влияет на внешний вид
				if (initValue != null) {
					txt.setValue(initValue);
				}
			}
		}

		// ------------------------------------------------------------------------------------------------------
		// навешиваем на контрол Combo/text для управления и вызова команды
		// синхронизации
		// ------------------------------------------------------------------------------------------------------
		ctrl = ((IDpTableEditCtrl) EditorCtrl.getData());
		// если невизуальный контрол -фиг с ним!
		if (ctrl instanceof IDpInputControl) {
			// Listeners are attached only to IDpInputControl widgets; others get no keyboard
			// navigation.
			Control control = ((IDpInputControl) ctrl).getCtrl();
			control.addKeyListener(keyListener);
			control.addTraverseListener(travListener);

		}
		// выбранное поле, созданный универсальный редактор, контрол

		// выполним обработчик старта редактирования записи
		grid.runStartRecordHandler(colInfo.field, EditorCtrl.getData());

		// ------------------------------------------------------------------------------------------------------

		return EditorCtrl;
	}

	/**
	 * Returns the current edit widget, or null before createControl and after close.
	 */
	public Object getData() {
		return ctrl;
	}

	@Override
	public void setContent(Object content) {
		// Valid only while the editor is open, because ctrl is null otherwise.
		ctrl.setValue(content);
	}

}
