/*
 * An SWT combo-style control that holds a single date in a shared Calendar, kept on the first day
 * of a month and capped at January 3000, which doubles as the empty value. Depending on the chosen
 * type it shows a month with a year, a year only, or a full date, in a literal form when idle and
 * as a "dd.MM.yyyy" string while being edited. The arrow buttons, the month menu and the edit
 * listener all go through setDate and then redraw the text with getDateAsString. While editing,
 * verify cancels every keystroke and rewrites the ten-character string itself, so a digit
 * overwrites a fixed slot and the text stays a valid date.
 */
package org.ixvefen.DebetApp.DpControls;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

public class DpXDate extends DpXCombo {
  public static final int ALL = 0, MONTH = 1, YEAR = 2;
  public static final String WITH_DMY = "DMY", WITH_MY = "MY", WITH_Y = "Y";
  /**
   * Style codes for getDateAsString: NUMERIC gives the editable "dd.MM.yyyy" form and LITERAL
   * gives the display form.
   */
  private static int NUMERIC = 10, LITERAL = 11;
  private static boolean stop = false;
  /**
   * maxYear is the upper bound that setDate enforces. The control starts at that year, so a new
   * control holds the empty date until it is given a value.
   */
  private int  maxYear       = 3000, currYear = maxYear;
  /**
   * currDate is the day of the month that every setDate call writes, so the stored date always
   * falls on the first.
   */
  private int  currMonth = 0, currDate = 1;
  private Date nullDate  = null;
  private int  useType   = YEAR;
  private Calendar cal   = Calendar.getInstance();

  private String[] month = {
      "Січень|Январь",
      "Лютий|Февраль",
      "Березень|Март",
      "Квітень|Апрель",
      "Травень|Май",
      "Червень|Июнь",
      "Липень|Июль",
      "Серпень|Август",
      "Вересень|Сентябрь",
      "Жовтень|Октябрь",
      "Листопад|Ноябрь",
      "Грудень|Декабрь"
    };

  /**
   * initTime runs before useType is assigned, but createObj must run after it because createObj
   * branches on useType.
   */
  public DpXDate (Composite parent, int style, DpTask tsk, int type) {
    super(parent, style, tsk);
    initTime();
    useType = type;
    createObj();
  }

  public DpXDate (Composite parent, int style, DpTask tsk, String type) {
    super(parent, style, tsk);
    initTime();
    // Any other string, including null, selects YEAR, because equalsIgnoreCase returns false for
    // null.
    if (WITH_DMY.equalsIgnoreCase(type)) {
      useType = ALL;
    } else if (WITH_MY.equalsIgnoreCase(type)) {
      useType = MONTH;
    } else {
      useType = YEAR;
    }
    createObj();
  }

  private void createObj () {
    // Builds the empty sentinel date before the text is set, so isNull works as soon as the
    // control exists.
    nullDate = getNullDate();
    if (useType == MONTH) createMonth();
    if (useType == YEAR) createYear();
    setStartValue(getDateAsString(LITERAL));
    create();
  }

  /**
   * Builds 1 January 3000 with the time fields zeroed. This matches the clamp value in setDate,
   * which is what lets isNull recognise an unset control.
   */
  private Date getNullDate () {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.YEAR, 3000);
    c.set(Calendar.MONTH, 0);
    c.set(Calendar.DATE, 1);
    c.set(Calendar.HOUR, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTime();
  }

  private void initTime() {
    // currYear is 3000 and currMonth is 0 here, so the calendar starts at the empty date. The time
    // fields are zeroed afterwards so getValue can compare equal to the sentinel.
    setDate(currYear, currMonth);
    cal.set(Calendar.HOUR, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
  }

  /**
   * Returns the longest month name after passing each entry through UR. createMonth uses it with "
   * 3000" appended to size the text field for the widest possible label.
   */
  public String getMaxMonth() {
    String ret = "";
    for (int i = 0; i < month.length; i++) {
      String s = UR(month[i]);
      if (s.length() > ret.length()) ret = s;
    }
    return ret;
  }

  private void createMonth() {
    // Menu items are added in array order, so an item's index in the menu is its zero-based
    // Calendar month, which addMenuItemSL relies on.
    addMenuValue(month);
    setMaxText(getMaxMonth() + " 3000");
  }

  private void createYear() {
    // Passes false to setUseUDButton and fixes the text width at 55, because a year-only label
    // needs no month stepping.
    setUseUDButton(false);
    setWidthText(55);
  }

  public SelectionListener addLeftButtonSL() {
    return new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Steps back one year and keeps the month. The right button does the same with +1, and
        // both are subject to the January 3000 cap.
        setDate(currYear - 1, currMonth);
        setText(getDateAsString(LITERAL));
        super.widgetSelected(e);
      }
    };
  }

  public SelectionListener addRightButtonSL() {
    return new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        setDate(currYear + 1, currMonth);
        setText(getDateAsString(LITERAL));
        super.widgetSelected(e);
      }
    };
  }

  public SelectionListener addUpButtonSL() {
    return new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Calendar rolls an out-of-range month into the year. For example, December 2020 becomes
        // January 2021 here, and the down button turns January 2021 into December 2020.
        setDate(currYear, currMonth + 1);
        setText(getDateAsString(LITERAL));
        super.widgetSelected(e);
      }
    };
  }

  public SelectionListener addDownButtonSL() {
    return new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        setDate(currYear, currMonth - 1);
        setText(getDateAsString(LITERAL));
        super.widgetSelected(e);
      }
    };
  }

  public SelectionListener addMenuItemSL() {
    return new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        MenuItem mi = (MenuItem) e.getSource();
        setDate(currYear, mi.getParent().indexOf(mi));
        setText(getDateAsString(LITERAL));
        super.widgetSelected(e);
      }
    };
  }

  public IDpOnEdit addOnEditListener() {
    return new IDpOnEdit() {
      public void EnterEdit(Text o) {
        o.setText(getDateAsString(NUMERIC));
        // Puts the caret just before the first editable digit. For MONTH, getCaretPosition(0) is
        // 4, so the caret goes to 3, the start of the month in "01.MM.yyyy". For YEAR it goes to
        // 6.
        o.setSelection(getCaretPosition(0) - 1);
      }

      public void KeyListener(KeyEvent e) {
        Text   t  = (Text) e.widget;
        long kCode = e.keyCode;
        int  n  = t.getCaretPosition();
        StringBuffer sb = new StringBuffer(t.getText());

        if (kCode == SWT.ARROW_LEFT && n > 0) {
          // Left-arrow positions pass through getCaretPosition so the caret cannot move into the
          // fixed leading part of the string.
          t.setSelection(getCaretPosition(n));
        } else if (kCode == SWT.ARROW_RIGHT && n > 0) {
          // Right arrow skips a dot. With the caret at 1 in "01.03.2021", charAt(2) is '.', so the
          // caret moves to 2.
          if (n > 0 && n < 6 && sb.charAt(n + 1) == '.') {
            t.setSelection(n + 1);
          } else if (n == 2 || n == 5) {
              t.setSelection(n + 1);
            }
        }
      }

      public void VerifyListener(Event e) {
        verify(e);
      }

      public void ExitEdit(Text o) {
        // Only the month and year are taken from the edited "dd.MM.yyyy" text. The typed day is
        // dropped, because setDate always writes currDate. The month is 1-based in the text, hence
        // the minus one.
        String[] strs = o.getText().split("[.]+");
        setDate(Integer.parseInt(strs[2]), Integer.parseInt(strs[1]) - 1);
        setText(getDateAsString(LITERAL));
      }
    };
  }

  /**
   * Reads the year and month back from the lenient Calendar so overflowing months are normalised.
   * Any date after January 3000 is replaced by January 3000, and the recursive call then passes
   * the check.
   */
  private void setDate (int year, int month) {
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month);
    cal.set(Calendar.DATE, currDate);
    currYear  = cal.get(Calendar.YEAR);
    currMonth = cal.get(Calendar.MONTH);
    if ((currYear > maxYear) ||
        (currYear == maxYear && currMonth > 0)) setDate(maxYear, 0);
  }

  private void setDateValue (Date date) {
    Calendar tmp = Calendar.getInstance();
    tmp.setTime(date);
    cal.set(Calendar.YEAR, tmp.get(Calendar.YEAR));
    cal.set(Calendar.MONTH, tmp.get(Calendar.MONTH));
    int month = cal.get(Calendar.MONTH);
    // In YEAR mode the month is forced to January. For example, 15 July 2020 is stored as 1
    // January 2020.
    if (useType == YEAR) month = 0;
    setDate(cal.get(Calendar.YEAR), month);
  }

  private void setStringValue (String date) {

  }

  private String getDateAsString (int style) {
    if (useType == MONTH) {
      if (style == NUMERIC) {
        // The month is zero-padded when its index is below 9, which means months 1 to 9. For
        // example, index 2 in 2021 gives "01.03.2021".
        return "01." +
            (cal.get(Calendar.MONTH) < 9 ?
             "0" + (cal.get(Calendar.MONTH) + 1) :
             (cal.get(Calendar.MONTH) + 1)) + "." +
            String.valueOf(cal.get(Calendar.YEAR));
      } else {
        return UR(month[cal.get(Calendar.MONTH)]) + " " +
            String.valueOf(cal.get(Calendar.YEAR));
      }
    } else if (useType == YEAR) {
      if (style == NUMERIC) {
        return "01." +
            (cal.get(Calendar.MONTH) < 9 ?
             "0" + (cal.get(Calendar.MONTH) + 1) :
             (cal.get(Calendar.MONTH) + 1)) + "." +
            String.valueOf(cal.get(Calendar.YEAR));
      } else {
        return String.valueOf(cal.get(Calendar.YEAR)) +
            UR(" рік| год");
      }
    }
    // ALL mode, and any type other than MONTH or YEAR, shows the full date.
    return new SimpleDateFormat("dd.MM.yyyy").format(cal.getTime());
  }

  /**
   * Clamps caret positions in "dd.MM.yyyy": index 2 and index 5 are dots, and the year starts at
   * 6. MONTH keeps the caret at 4 or later and moves 6 back to 5. YEAR keeps it at 7 or later.
   */
  private int getCaretPosition (int arg) {
    if (useType == MONTH) {
      if (arg < 4) return 4;
      if (arg == 6) return arg - 1;
      return arg;
    } else if (useType == YEAR) {
      if (arg < 7) return 7;
      return arg;
    } else {
      return arg;
    }
  }

  public void verify (Event e) {
    Text t = (Text) e.widget;
    Object o = t.getData();
    boolean bVer = false;

    // The "NOVER" tag marks a setText issued by this method itself. That change is let through,
    // while every user edit is cancelled and rebuilt below.
    if (o == null || !((String)o).equalsIgnoreCase("NOVER")) bVer = true;

    e.doit = !bVer;

    if (bVer) {
      StringBuffer sb = new StringBuffer(t.getText());
      int  n  = t.getCaretPosition();
      char c  = e.character;

      if (n <= 10) {
        //ЕСЛИ НЕ УДАЛЕНИЕ И НЕ BACK SPACE
        if (c != SWT.DEL && c != 8) {
          // Non-digit keys are simply dropped, because doit is already false.
          if (c < '0' || c > '9') return;
          //ЕСЛИ ПОПЫТКА ВВОДА В ПОЛЕ МЕСЯЦА
          if (n == 4 &&
              Integer.parseInt(String.valueOf(e.character)) > 2 &&
              sb.charAt(3) != '1') {
            sb.setCharAt(n, e.character);
          } else if (n == 4 &&
              Integer.parseInt(String.valueOf(e.character)) > 2 &&
              sb.charAt(3) == '1') {
            sb.setCharAt(n, e.character);
            sb.setCharAt(n - 1, '0');
          } else if (n == 3 &&
              Integer.parseInt(String.valueOf(e.character)) > 1) {
            sb.setCharAt(n, '0');
            sb.setCharAt(n + 1, e.character);
          } else if (n == 3 &&
              Integer.parseInt(String.valueOf(e.character)) == 1) {
            sb.setCharAt(n, '1');
            sb.setCharAt(n + 1, '0');
          } else if (n <= 1) {
            // Day slots. At the tens slot, 4 to 9 becomes "0d", and 3 keeps a units digit only if
            // it is 0 or 1. At the units slot after a 3, only 0 or 1 is accepted.
            if (n == 0) {
              if (Integer.parseInt(String.valueOf(e.character)) > 3) {
                sb.setCharAt(1, e.character);
                sb.setCharAt(0, '0');
              } else if (Integer.parseInt(String.valueOf(e.character)) ==
                         3) {
                if (Integer.parseInt(String.valueOf(sb.charAt(1))) <= 1) {
                  sb.setCharAt(n, e.character);
                } else {
                  sb.setCharAt(n, e.character);
                  sb.setCharAt(1, '0');
                }
              } else if (Integer.parseInt(String.valueOf(e.character)) <
                         3) {
                sb.setCharAt(n, e.character);
              }
            } else {
              if (Integer.parseInt(String.valueOf(sb.charAt(0))) == 3) {
                if (Integer.parseInt(String.valueOf(e.character)) <= 1)
                  sb.setCharAt(n, e.character);
              } else if (Integer.parseInt(String.valueOf(sb.charAt(0))) <
                         3) {
                sb.setCharAt(n, e.character);
              }
            }
          } else if (e.character >= '0' && e.character <= '9') {
            if (n < 10) {
              sb.setCharAt(n, e.character);
            } else if (!stop) {
              sb.setCharAt(9, e.character);
            }
          }
        } else { //Deleting
          // Backspace zeroes the character before the caret and Delete zeroes the one at it. Dots
          // are never overwritten.
          if (c == 8) {
            if (n > 0 && sb.charAt(n - 1) != '.') {
              sb.setCharAt(n - 1, '0');
            }
          } else if (c == SWT.DEL) {
            if (sb.charAt(n) != '.') {
              sb.setCharAt(n, '0');
            }
          }
          //ПРОВЕРКА НА ЗАПОНЕННОСТЬ НУЛЯМИ
          if (sb.charAt(0) == '0' && sb.charAt(1) == '0') {
            sb.setCharAt(0, '0');
            sb.setCharAt(1, '1');
          }
          if (sb.charAt(3) == '0' && sb.charAt(4) == '0') {
            sb.setCharAt(3, '0');
            sb.setCharAt(4, '1');
          }
          if (sb.charAt(6) == '0' && sb.charAt(7) == '0' &&
              sb.charAt(8) == '0' && sb.charAt(9) == '0') {
            sb.setCharAt(6, '2');
            sb.setCharAt(7, '0');
            sb.setCharAt(8, '0');
            sb.setCharAt(9, '0');
          }
        }

        //ЕСЛИ В ПОЛЕ ВВОДА ЧИСЛО ДНЕЙ РАВНО 31
        if (sb.substring(0, 2).equalsIgnoreCase("31")) {
          int iDate = new Integer(sb.substring(3, 5)).intValue();
          //ПРОВЕРКА ДИАПАЗОНА ДЛЯ ЧИСЛА МЕСЯЦА
          if (n == 1) {
            switch (iDate) {
              case 2: //ФЕВРАЛЬ
                sb.setCharAt(3, '0');
                sb.setCharAt(4, '1');
                break;
              case 4: //АПРЕЛЬ
                sb.setCharAt(3, '0');
                sb.setCharAt(4, '3');
                break;
              case 6: //ИЮНЬ
                sb.setCharAt(3, '0');
                sb.setCharAt(4, '5');
                break;
              case 9: //СЕНТЯБРЬ
                sb.setCharAt(3, '0');
                sb.setCharAt(4, '8');
                break;
              case 11: //НОЯБРЬ
                sb.setCharAt(3, '1');
                sb.setCharAt(4, '0');
                break;
            }
          } else { //ЕСЛИ НАДО ОТРЕГУЛИРОВАТЬ ЧИСЛО ДНЕЙ
            switch (iDate) {
              case 2: //ФЕВРАЛЬ
                sb.setCharAt(0, '2');
                sb.setCharAt(1, '8');
                break;
              case 4: //АПРЕЛЬ
                sb.setCharAt(0, '3');
                sb.setCharAt(1, '0');
                break;
              case 6: //ИЮНЬ
                sb.setCharAt(0, '3');
                sb.setCharAt(1, '0');
                break;
              case 9: //СЕНТЯБРЬ
                sb.setCharAt(0, '3');
                sb.setCharAt(1, '0');
                break;
              case 11: //НОЯБРЬ
                sb.setCharAt(0, '3');
                sb.setCharAt(1, '0');
                break;
            }
          }
        } else if (sb.substring(0, 2).equalsIgnoreCase("00"))
          sb.setCharAt(1, '1');
        //ЕСЛИ В ПОЛЕ ВВОДА ЧИСЛА МЕСЯЦ РАВЕН 00
        if (sb.substring(3, 5).equalsIgnoreCase("00"))
          sb.setCharAt(4, '1');

        //ЕСЛИ В ПОЛЕ ВВОДА ТЫСЯЧЕЛЕТИЕ НЕ РАВНО 1 И НЕ РАВНО 2
        int iyear = new Integer(sb.substring(6, 7)).intValue();
        // Forces the first year digit to 1 or 2, which keeps editable years within 1000 to 2999.
        if (!(iyear == 1 || iyear == 2)) sb.setCharAt(6, '2');
      }

      //Блок проверки на правельность даты
      try {
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("dd.MM.yyyy");
        Calendar cal = Calendar.getInstance();
        // The parser is lenient, so an impossible date rolls over: 29.02.2021 parses as 1 March.
        // The text is written only when the parsed day and month match the typed ones.
        cal.setTime(sdf.parse(sb.toString()));

        if (Integer.parseInt(sb.substring(0, 2)) == cal.get(Calendar.DATE) &&
            Integer.parseInt(sb.substring(3, 5)) == cal.get(Calendar.MONTH) +
            1) {
          // The tag is set around setText so the verify event that the change raises is allowed
          // through, and then cleared.
          t.setData("NOVER");
          t.setText(sb.toString());
          t.setData("");
        }

        //ОПРЕДЕЛЕНИЕ ПОЗИЦИИ КАРЕТКИ ДЛЯ ДАЛЬНЕЙШЕЙ РАБОТЫ
        if (c == 8 && n > 0) { //ЕСЛИ BACK SPASE
          // After a backspace the caret moves back one, or back two if that skips a dot. Near the
          // end it stays at 10, and otherwise it moves forward past any dot.
          if (n > 1 && sb.charAt(n - 2) == '.')
            t.setSelection(n - 2);
          else
            t.setSelection(n - 1);
        } else if (n == 9 || n == 10) {
          t.setSelection(10);
        } else {
          if (sb.charAt(n + 1) == '.')
            t.setSelection(n + 2);
          else
            t.setSelection(n + 1);
        }
      } catch (Exception ex) {
        // Any parse or index failure is printed, and the text is left unchanged.
        System.err.println(ex.getMessage());
      }
    }
  }

  private String UR (String arg) {
    return DebetApp.UR(arg);
  }

  public Date getValue() {
    return cal.getTime();
  }

  public Object getObjValue () {
    return getValue();
  }

  public void setValue (Object d) {
    if (d == null) {
      // Month 1 of year 3000 is past the cap, so setDate stores January 3000, the empty sentinel.
      setDate(3000, 1);
    } else if (d instanceof String) {
      setStringValue((String)d);
    } else if (d instanceof Date) {
      setDateValue((Date)d);
    }
    setText(getDateAsString(LITERAL));
  }

  public int getYear() {
    return cal.get(Calendar.YEAR);
  }

  public int getMonth() {
    return cal.get(Calendar.MONTH);
  }

  public int getDate() {
    return cal.get(Calendar.DATE);
  }

  public int getDay() {
    // This is the Calendar weekday number, where Sunday is 1, not the day of the month.
    return cal.get(Calendar.DAY_OF_WEEK );
  }

  /**
   * True only while the calendar equals the January 3000 sentinel built in getNullDate.
   */
  public boolean isNull () {
    return nullDate.equals(cal.getTime());
  }
}
