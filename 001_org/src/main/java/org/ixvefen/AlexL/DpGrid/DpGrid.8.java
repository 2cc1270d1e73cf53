package org.ixvefen.AlexL.DpGrid;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableDefaultModel;
import de.kupzog.ktable.renderers.CheckableCellRenderer;
import de.kupzog.ktable.renderers.FixedCheckableCellRenderer;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * класс доп. обработки таблицы
 */
public class DpGrid implements DragSourceListener {

	Composite parent; 		// родитель
	KTable table;			// таблица

	private Vector<DpGridColInfo> vecColsInfo = new Vector<DpGridColInfo>(); // хранилище полей
	private HashMap<Integer, Image> mapImages = new HashMap<Integer, Image>();

	private String sImgFld = "";

	DpXTable tblSrc = null;  // исходный набор данных для ячеек
	HashMap<Integer, Object> mapIds = new HashMap<Integer, Object>();
	private String[] fillingExpr = null;
	private static ImageRegistry imgReg = null;

	private int charWidth = 10;
	DpGridTableModel tableModel;
	private int nStaticRowspan = -1;
	int nCheckedCol = 1;
	boolean isRedNegative = true;

	boolean bNoFixedCol = false;

	/********************************************
	 *
	 * Модель заполнения информацией таблицу
	 *
	 ********************************************/
	class DpGridTableModel extends KTableDefaultModel {
		int nGridRowCount = -1;
		int nPaintedRow = -1;
		int nColoredRow = -1;
		Vector<Integer>   vecWrapColl 	 = new Vector<Integer>();   // массив полей с переносом
		HashMap<Integer, DpGridColorInfo> cashColors = new HashMap<Integer, DpGridColorInfo>();
		HashMap<Integer, Boolean>         cashBolds  = new HashMap<Integer, Boolean>();
		HashMap<String,  String>          cashvalues = new HashMap<String, String>();
		HashMap<Integer, String> cashFilling = new HashMap<Integer, String>();


		private final DpFixedCellRenderer m_fixedRenderer = new DpFixedCellRenderer(16);
		private final DpTextCellRenderer m_textRenderer = new DpTextCellRenderer(32);
		private final DpGraphCellRenderer m_graphRenderer = new DpGraphCellRenderer(32);
		private final DpImageCellRenderer m_imageRenderer = new DpImageCellRenderer(32);

		private KTableCellRenderer m_FixedCheckableRenderer = new FixedCheckableCellRenderer(40);

		private CheckableCellRenderer m_CheckableRenderer = new DpCheckableCellRenderer(80);

		Color defBackground = null;
		Color defForeground = null;
		Font defFont = null;
		int nRowHeight = 18;

		boolean isAddMode = false;

		@Override
		public int getFixedHeaderColumnCount() {
			if (bNoFixedCol) return 0;
			return nCheckedCol + getFixColCount();
		}

		@Override
		public int getFixedSelectableRowCount() {
			return 0;
		}

		@Override
		public int getFixedSelectableColumnCount() {
			return 0;
		}

		@Override
		public boolean isColumnResizable(int col) {
			if (col >= nCheckedCol) return true;
			return false;
		}

		@Override
		public boolean isRowResizable(int row) {
			return true;
		}

		@Override
		public int getRowHeightMinimum() {
			return 18;
		}

		public void refresh() {
			nGridRowCount = -1;
			nPaintedRow = -1;
			nColoredRow = -1;
			cashBolds.clear();
			cashColors.clear();
			cashvalues.clear();
			cashFilling.clear();
			mapIds.clear();
			imgCash.clear();
			isAddMode = false;
			tableEditor = null;
		}

		public void setAddMode(boolean bMode) {
			isAddMode = bMode;
		}

		@Override
		public KTableCellRenderer doGetCellRenderer(int col, int row) {
			try {
				if (row < getHeaderRowCount()) {
					m_fixedRenderer.setImage(null);
					if (col > 0 && col <= vecColsInfo.size()) {
						DpGridColInfo ci = vecColsInfo.get(col-1);
						if (ci != null) {
							Image img = ci.getImage();
							m_fixedRenderer.setImage(img);
					   }
					}
					return m_fixedRenderer;
				} else {
					if (col < nCheckedCol) return m_FixedCheckableRenderer;
					int align = 49;
					if (col > vecColsInfo.size()-1 + nCheckedCol) return m_textRenderer;
					DpGridColInfo ci = vecColsInfo.get(col-nCheckedCol);
					if ("prc".equalsIgnoreCase(vecColsInfo.get(col-nCheckedCol).getAttributes())) {
						tblSrc.setAbsolute(row+1-tableModel.getHeaderRowCount());
						Object oCol = tblSrc.getValue("FCOLOR");
						if (oCol != null && oCol instanceof Number) {
							int nCol = ((Number) oCol).intValue();
							m_graphRenderer.setColor(nCol);
						}
						return m_graphRenderer;
					}
					String sFormat = vecColsInfo.get(col-nCheckedCol).format;
					if (vecColsInfo.get(col-nCheckedCol).sAttr.indexOf("w") != -1) {
						align |= 0x900;
					}
					m_textRenderer.setAlignment(align);
					m_textRenderer.setImage(null);

					if(sFormat!=null && !sFormat.equals("")){
						if(sFormat.indexOf("f") != -1)
							m_textRenderer.setAlignment(52);
					}

					boolean isCheck = false;
					if (ci.isCheck != null && ci.isCheck) isCheck = true;
					if (ci.isCheck == null && !ci.isButton) {
						Object obj = tblSrc.getValue(ci.getField());
						if (obj instanceof Boolean) {
							isCheck = true;
						} else if (obj != null) {
							ci.isCheck = false;
						}
					}

					if (isCheck) {
						int nBackground = ci.getColor();
						if (nBackground != 0) {
							m_CheckableRenderer.setBackground(new Color(null, colorLevel(nBackground, false)));
						} else {
							m_CheckableRenderer.setBackground(defBackground);
						}
						colorRow(m_CheckableRenderer, row, null);
						return m_CheckableRenderer;
					} else {
						if (ci.isDate == null) {
							Object obj = tblSrc.getValue(ci.getField());
							if (obj instanceof Date) {
								ci.isDate = true;
							} else if (obj != null) {
								ci.isDate = false;
							}
						}

						int nBackground = ci.getColor();
						int nForeground = ci.getFontColor();
						if (nBackground != 0) {
							m_textRenderer.setBackground(new Color(null, colorLevel(nBackground, false)));
						} else {
							m_textRenderer.setBackground(defBackground);
						}
						if (nForeground != 0) {
							m_textRenderer.setForeground(new Color(null, fontColorLevel(nForeground, false)));
						} else {
							m_textRenderer.setForeground(defForeground);
						}
						colorRow(m_textRenderer, row, ci);
						if(col==nCheckedCol){
							setFilling(m_textRenderer, row);
							setItmImage(m_textRenderer, row);
						} if (ci.isButton) {
							try {
								m_textRenderer.setImage(null);
								if ("".equals(ci.field)) {
									m_textRenderer.setImage(ci.getImage());
									return m_textRenderer;
								}
								tblSrc.setAbsolute(row+1-tableModel.getHeaderRowCount());
								Object oVal = tblSrc.getValue(ci.field);
								if (oVal != null && !oVal.equals(false) && !oVal.toString().equals("false") && !oVal.toString().equals("0")) {
										m_textRenderer.setImage(ci.getImage());
								}
								return m_textRenderer;
							} catch (Exception e) {}
						} if (ci.getAttributes().equals("img")) {
							Object oVal = cashvalues.get(col+"|"+row);
							if (oVal == null) {
								tblSrc.setAbsolute(row+1-tableModel.getHeaderRowCount());
								oVal = tblSrc.getValue(ci.field);
								if (oVal == null) oVal = "";
								cashvalues.put(col+"|"+row, oVal.toString());
							}
							if (oVal != null && !oVal.toString().isEmpty()) {
								tableModel.setRowHeight(row, 100);
								m_imageRenderer.setAlignment(55);
								Image img = DebetApp.getImage(oVal.toString());
								m_imageRenderer.setImage(img);
								table.redraw();
							} else {
								m_imageRenderer.setImage(null);
							}
							return m_imageRenderer;
						} if (ci.getFormat().startsWith("%10.") && isRedNegative) {
							Object oVal = cashvalues.get(col+"|"+row);
							if (oVal == null) {
								tblSrc.setAbsolute(row+1-tableModel.getHeaderRowCount());
								oVal = tblSrc.getValue(ci.field);
							} if (oVal != null && oVal instanceof Number) {
								if (((Number) oVal).doubleValue() < 0) {
									m_textRenderer.setForeground(new Color(null, 255, 0, 0));
								}
							} else if (oVal != null && oVal instanceof String) {
								if (((String) oVal).startsWith("-")) {
									m_textRenderer.setForeground(new Color(null, 255, 0, 0));
								}
							}
						}
						runInitCellRenderHandler(m_textRenderer, row, ci);
					}
					return m_textRenderer;
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
				return m_textRenderer;
			}
		}

		HashMap<Integer, Integer> imgCash = new HashMap<Integer, Integer>();

		private void setItmImage(DpTextCellRenderer tr, int nRow) {
		    if( "".equals(sImgFld))
		    	return;
		    Object fldValue = imgCash.get(nRow);
		    if (fldValue == null) {
		        tblSrc.setAbsolute(nRow + 1 - tableModel.getHeaderRowCount());
		        fldValue = tblSrc.getValue(sImgFld);
		    }
		    if(fldValue != null && fldValue instanceof Number){
		    Integer idxImage = ((Number)fldValue).intValue();
		    	imgCash.put(nRow, idxImage);
		    	if(!mapImages.containsKey(idxImage)) return;
		    	Image img = mapImages.get(idxImage);
		    	tr.setImage(img);
		    }
		}

		private void setFilling(DpTextCellRenderer tr, int nRow){
			if(fillingExpr==null || fillingExpr.length==0) return;
			if (cashFilling.get(nRow) != null) {
				tr.setImage(imgReg.get(cashFilling.get(nRow)));
				return;
			}
			if(imgReg==null) fillRegistry();
			tblSrc.setAbsolute(nRow+1-tableModel.getHeaderRowCount());
			boolean bPrev = !tblSrc.IsBOF();
			boolean bNext = !tblSrc.isEOF();
			Object[] curPosVal = getFillingArr();
			if(bPrev)
				{
				tblSrc.MovePrev();
				Object[] prevPosVal = getFillingArr();
				tblSrc.MoveNext();
				for (int nVal = 0; nVal < prevPosVal.length; nVal++) {
					  bPrev = prevPosVal[nVal] != null && prevPosVal[nVal]==curPosVal[nVal]
							|| prevPosVal[nVal] != null && prevPosVal[nVal].equals(curPosVal[nVal]);
					if(!bPrev) break;
						   }
				}
			if(bNext)
				{
				tblSrc.MoveNext();
				Object[] nextPosVal = getFillingArr();
				tblSrc.MovePrev();
				for (int nVal = 0; nVal < nextPosVal.length; nVal++) {
				  bNext = nextPosVal[nVal] != null && nextPosVal[nVal]==curPosVal[nVal]
						|| nextPosVal[nVal] != null && nextPosVal[nVal].equals(curPosVal[nVal]);
				if(!bNext) break;
					   }
				}
			// ключ картинки: совпадает ли строка с предыдущей и следующей (P) или нет (M)
			String sInd = (bPrev?"P":"M")+(bNext?"P":"M");
			tr.setImage(imgReg.get(sInd));
			cashFilling.put(nRow, sInd);
		}

		@Override
		public int getInitialColumnWidth(int column) {
			if (column < nCheckedCol) return 18;
			try {
				return vecColsInfo.get(column-nCheckedCol).width * charWidth;
			} catch (Exception e) {
				return 10;
			}
		}

		DpTableCellEditor tableEditor = null;

		@Override
		public int getInitialRowHeight(int row) {
			if (row < getHeaderRowCount()) return nRowHeight + 5;
			boolean bSkip = false;
			try {
				bSkip = !table.isRowVisible(row);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (row < getHeaderRowCount()) return nRowHeight + 5;
			try {
				if (nStaticRowspan != -1) {
					if (row == getRowCount()-1) {
						return nStaticRowspan * (nRowHeight+1) + 10;
						}
					return nStaticRowspan * (nRowHeight+1);
					}
				if (!bSkip && vecWrapColl.size() > 0){
					int nRows = calcRowspan(row);
					if (nRows < 1) nRows = 1;
					return nRows * (nRowHeight+1);
				}
				return nRowHeight + 3;
			} catch (Exception e) {
				return 15;
			}
		}

		@Override
		public String getTooltipAt(int col, int row)
		{
			if ((col < nCheckedCol) && (row >= getHeaderRowCount())) {
				Object obj = mapIds.get(row - getHeaderRowCount() + 1);
				String str = "";
				if(obj!=null) str = "ID: " + obj;
				return str;
			}
			String val = null;
			int nCol = col - nCheckedCol;
			if (row >= getHeaderRowCount() && nCol >= 0 && nCol < vecColsInfo.size()) {
				DpGridColInfo ci = vecColsInfo.get(col - nCheckedCol);
				String sField = ci.tooltip;
				if ((sField != null) && (!sField.isEmpty())) {
					tblSrc.setAbsolute(row - getHeaderRowCount() + 1);
					Object obj = tblSrc.getValue(sField);
					if (obj == null) return "";
					if (!(obj instanceof String))
						val = DpFormatter.convFieldtoString(obj, ci.getFormat(), ci.getAttributes());
					else val = obj.toString();
				}
			}
			if (val == null) {
				val = cashvalues.get(col+"|"+row);
			}
			if (val != null) return val;
			return "";
		}

		@Override
		public Point doBelongsToCell(int col, int row) {
			if (row < 0) return null;
			int nHeadRows = getHeaderRowCount();
			if (col < 0) return null;
			if (col < nCheckedCol && row < nHeadRows) return new Point(0, 0);
			if (col < nCheckedCol) return null;
			 nHeadRows = getHeaderRowCount();
			 try {
				 if (col < nCheckedCol) {
					 if (row >= nHeadRows) return null;
					 return new Point(0, 0);
				 }
			 } catch (Exception e) {
				 System.err.println(e);
		 	 }

			if (row >= nHeadRows || nHeadRows == 1) return null;

			Point point = leftCornMap.get(col+"|"+row);
			if (point != null) {
				return point;
			}
			DpGridColInfo ci = null;
			try {
				ci = getColumn(col - nCheckedCol);
			} catch (Exception e) {
				return null;
			}

			try {
				Point p = getFieldBeginPoint(ci, col);
			 	if (p.y <= row) {
			 		leftCornMap.put(col+"|"+row, p);// getFieldBeginPoint only
			 		return p;
			 	}
			 	FieldGroup fg = ci.getGroup();
			 	int nDlt = p.y - row;
			 	int i = 0;
			 	while (i < (nDlt-1) && fg != null) {
			 		fg = fg.getGroup();
			 		i++;
			 	}
			 	if (fg == null) p = new Point(col, 0);
			 	else p = getGroupBeginPoint(fg);
				leftCornMap.put(col+"|"+row, p);
			 	return p;
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			return null;
		}

		HashMap<String, Point> leftCornMap = new HashMap<String, Point>();

		Point getFieldBeginPoint(DpGridColInfo ci, int col) {
			FieldGroup fg = ci.getGroup();
			if (fg != null) {
				Point point = getGroupBeginPoint(fg);
				return new Point(col, point.y+1);
			}
			return new Point(col, 0);
		}

		Point getGroupBeginPoint(FieldGroup fg) {
			int nCol = fg.getFirstField()+nCheckedCol;
			int nRow = 0;
			FieldGroup parent = fg.getGroup();
			while (parent != null) {
				nRow++;
				parent = parent.getGroup();
			}
			return new Point(nCol, nRow);
		}

		public int calcRowspan(int row) {
			int nRowSpan = 1;
			int nWidth = 0;
			java.util.Iterator<Integer> iter = vecWrapColl.iterator();
			while (iter.hasNext()) {
				nWidth = 0;
				int nCol = ((Integer)iter.next()).intValue();
				DpGridColInfo ci = vecColsInfo.get(nCol);
				Object oVal = null;
				oVal = cashvalues.get(""+(nCol+nCheckedCol)+"|"+row);
				if (oVal == null) {
					tblSrc.setAbsolute(row+nCheckedCol-getHeaderRowCount());
					oVal = tblSrc.getValue(ci.field);
					if (oVal==null) oVal="";
					cashvalues.put(""+(nCol+nCheckedCol)+"|"+row, oVal.toString());
				}
				String sValue = "";
				if (oVal != null) {
					sValue = oVal.toString();
				}
				if (sValue == "") continue;
				int nCRows = 0;
				String[] sValArr = sValue.split("\n");
				for (int i = 0; i < sValArr.length; i++) {
					nWidth = getStringSize(sValArr[i]);
					int nColWidth = ci.width*charWidth;
					Point p = getFieldBeginPoint(ci, nCol+nCheckedCol);
					Rectangle rect = table.getCellRect(p.x, p.y);
					if (rect != null) {
						nColWidth = rect.width;
					}
					nCRows += (int) Math.ceil((double)nWidth/(double)nColWidth);
				}
				if (nCRows > nRowSpan) nRowSpan = nCRows;
			}
			return nRowSpan;
		}

		HashMap<String, Integer> stringsSizeMap = new HashMap<String, Integer>();

		public int getStringSize(String s) {
			Integer n = stringsSizeMap.get(s);
			if (n == null) {
				GC gc = new GC(table);
				gc.setFont(defFont);
				n = gc.stringExtent(s).x;
				stringsSizeMap.put(s, n);
				gc.dispose();
			}
			return n;
		}

	}
}
