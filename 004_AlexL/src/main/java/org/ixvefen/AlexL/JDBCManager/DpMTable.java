package org.ixvefen.AlexL.JDBCManager;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Master таблицы по связанным таблицам
 */
public class DpMTable extends DpXTable {

/**
 * Keys are aliases in upper case. The key "#" is kept for the external tie set by
 * ExtTie(String...), and putting an alias again replaces the earlier tie.
 */
private HashMap<String, Tie> tieMap; //список подключаемых таблиц

public DpMTable(DBManager parent) {
    super (parent);
    tieMap = new HashMap<String, Tie>();
  }

/**
 * Подключить таблицу
 * @param sTbl - таблица подключаемая
 * @param sAlias - алиас таблицы подключаемой
 * @param sInd - ключ индекса связи между таблицами
 * @param sFields - список полей главной таблицы связанных с индексом таблицы подключаемой
 * @return таблица для связи
 */
public DpMTable tie (String sTbl, String sAlias, String sInd, String sFields) {
  Tie tie = new Tie (this, sTbl, sInd, sFields);
  // Putting an alias that is already used replaces the old tie without closing it.
  tieMap.put(sAlias.toUpperCase(), tie);
  return tie.getTbl();
}

public DpMTable clTie (String sAlias, String sFields) {
  CLTie tie = new CLTie (this, sFields);
  tieMap.put(sAlias.toUpperCase(), tie);
  return tie.getTbl();
}

public void requaryTie() {
  Object[] keys = tieMap.keySet().toArray();
  String key;
  for (int n = 0; n < keys.length; n++) {
    key = (String) keys[n];
    // This only marks the tie as stale. It is reloaded later, when it is read for the current row.
    tieMap.get(key).setMustRequery();
  }
}

public Object getValue (String sFld) {
  try {
    //вот здесь идет подключение извне
    if(sFld.startsWith ("#")) { //$NON-NLS-1$
      // Only the tie under "#" is used here. A "#" prefix never resolves to a tie stored under
      // another alias.
      ExtTie eTie = (ExtTie) tieMap.get("#"); //$NON-NLS-1$
      if(eTie == null) return null;
        return eTie.getValue (sFld.substring(1));
    }
    if(sFld.startsWith ("=")) //$NON-NLS-1$
      return super.getValue(sFld);
    int n = sFld.indexOf(".");   //$NON-NLS-1$
    //если поле записано в формате tbl.field
    if(n != -1) {
      String sAlias = sFld.substring(0, n).toUpperCase();
      Object oTie = tieMap.get(sAlias);
      String sField = sFld.substring(n + 1).toUpperCase();
      if(oTie instanceof ExtTie) {
        ExtTie eTie = (ExtTie) oTie;
        DpETable etbl = (DpETable) eTie.getTbl();
        // An external table is looked up by the number in the main row's first key field, taken as
        // a long. If that field is null, the result is null.
        Number val = (Number) getValue(eTie.sKeyFlds[0]);
        if(val == null) return null;
        return etbl.getValue(Long.valueOf(val.longValue()), sField);
      }
      Tie tie = (Tie) oTie;
      if(tie == null) return null;
      Object ret = tie.getValue(sField);
      return ret;
    }
    else
      return super.getValue(sFld);
  }
  catch (Exception e) {
    // Any failure, such as a bad cast or a missing field, gives null rather than an exception.
    return null;
  }
}


public boolean MoveFirst() {
  // Ties are marked stale before each move, so after the move they follow the new current row.
  requaryTie();
  return super.MoveFirst();
}

public boolean MoveLast() {
  requaryTie();
  return super.MoveLast();
}

public boolean MoveNext() {
  requaryTie();
  return super.MoveNext();
}

public boolean MovePrev() {
  requaryTie();
  return super.MovePrev();
}

public void requery() {
  requaryTie();
  super.requery();
}

public void requery(ResultSet rs) {
  requaryTie();
  super.requery(rs);
}

public void setAbsolute(int nPos) {
  // Ties are marked stale only when the position really changes.
  if (nPos != getAbsolute()) requaryTie();
  super.setAbsolute(nPos);
}

/**
 * Считает количество полей, включая подключаемые таблицы
 * @return общее количество полей
 */
public int fieldCount() {
  int nRes = super.fieldCount();
  Object[] ties = tieMap.values().toArray();
  for (int nTbl = 0; nTbl < ties.length; nTbl++) {
    DpMTable tab = ((Tie) ties[nTbl]).getTbl();
    nRes += tab.fieldCount();
  }
  return nRes;
 }

/**
 * Получить информацию о поле
 * @param sFName имя поля
 * @return заполненная структура описания поля
 * (FieldInfo)
 */
public FieldInfo getFieldInfo(String sFName) {
  //вот здесь идет подключение извне
  if(sFName.startsWith("#")) { //$NON-NLS-1$
    ExtTie eTie = (ExtTie) tieMap.get("#"); //$NON-NLS-1$
    if(eTie == null) return null;
      return eTie.getTbl().getFieldInfo(sFName.substring(1));
  }
  if(sFName.startsWith ("=")) //$NON-NLS-1$
    return null;
  int n = sFName.indexOf(".");   //$NON-NLS-1$
  //если поле записано в формате tbl.field
  if(n != -1) {
    String sAlias = sFName.substring(0, n).toUpperCase();
    Tie oTie = tieMap.get(sAlias);
    String sField = sFName.substring(n + 1).toUpperCase();
    if (oTie == null) return null;
    return oTie.getTbl().getFieldInfo(sField);
  }
  return super.getFieldInfo(sFName);
}

public FieldInfo getFieldInfo(int nFld) {
  int nCurTFld = super.fieldCount();
  // Indexes go on past the main table's fields into each tie in map order. For example, with 5
  // main fields and a first tie of 3, nFld 7 is field 2 of that tie.
  if (nFld <= nCurTFld)
    return super.getFieldInfo(nFld);
  Object[] ties = tieMap.values().toArray();
  // An unchanged HashMap gives keySet and values in the same order, so keys[nTbl] is the alias of
  // ties[nTbl].
  Object[] keys = tieMap.keySet().toArray();
  FieldInfo fi;
  int nTbl = 0;
  DpMTable tmpTbl;
  while (nTbl < ties.length) {
    tmpTbl = ((Tie) ties[nTbl]).getTbl();
    if (nFld <= nCurTFld + tmpTbl.fieldCount()) {
      //поле принадлежит этой таблице
      //если getFieldInfo ничего не возвращает, то это проблемы вызывающей стороны
      fi = tmpTbl.getFieldInfo(nFld - nCurTFld);
      // The name is prefixed with the alias, so it can be passed back as "alias.field".
      fi.setName((String) keys[nTbl] + "." + fi.getName()); //$NON-NLS-1$
      return fi;
    }
    //решаем проблему сдвинуть поля на колличесто полей текущей таблицы
    nCurTFld += tmpTbl.fieldCount();
    nTbl++;
  }
  return null;
}

public boolean isField(String sFldName) {
  int n = sFldName.indexOf(".");   //$NON-NLS-1$
  //если поле записано в формате tbl.field
  if(n != -1) {
    String sAlias = sFldName.substring(0, n).toUpperCase();
    DpMTable tbl = (DpMTable) GetTie(sAlias);
    if (tbl != null) {
      String sField = sFldName.substring(n + 1).toUpperCase();
      return tbl.isField(sField);
    }
  }
  return super.isField(sFldName);
}

/**
 * Получить подключенную таблицу по алиасу
 * @param sAlias - алиас таблицы
 * @return подключенная таблица
 */
public DpMTable GetTie(String sAlias) {

  sAlias = sAlias.toUpperCase();
  if (tieMap.containsKey(sAlias)) {
    Tie tie = tieMap.get(sAlias);
    // The tie is refreshed before it is returned, so it matches the current row.
    tie.refreshTie();
    return (DpMTable) tie.getTbl();
  }
  else
    return null;
}

public DpETable ExtTie(String Fvid) {
  return ExtTie(Fvid, null, null);
}

public DpETable ExtTie(String Fvid, Object par2, Object par3) {
  ExtTie eTie;
  // For "PN" the key field comes from par2. For any other kind it is "FWID".
  if (Fvid.equalsIgnoreCase("PN"))
    eTie = new ExtTie(this, (String) par2);
  else
    eTie = new ExtTie(this, "FWID");

  DpETable etbl = (DpETable) eTie.getTbl();
  // Missing parameters are passed as null here, while ExtTieEx passes empty strings.
  String p2 = (par2 == null) ? null : par2.toString();
  String p3 = (par3 == null) ? null : par3.toString();
  etbl.open(Fvid, p2, p3);
  etbl.setMain(this); // обратное подключение
  // This replaces any earlier external tie under "#" without closing it.
  tieMap.put("#", eTie); //$NON-NLS-1$
  return etbl;
}

public DpETable ExtTieEx (String Alias, String Field, String Fvid, Object par2, Object par3) {
  ExtTie eTie = new ExtTie(this, Field);
  DpETable etbl = (DpETable) eTie.getTbl();
  String p2 = (par2 == null) ? "" : par2.toString(); //$NON-NLS-1$
  String p3 = (par3 == null) ? "" : par3.toString(); //$NON-NLS-1$
  etbl.open(Fvid, p2, p3);
  etbl.setMain(this); // обратное подключение
  tieMap.put(Alias.toUpperCase(), eTie);
  return etbl;
}

public boolean setValue (String field, Object value) {
  //вот здесь идет подключение извне
  if(field.startsWith("#")) { //$NON-NLS-1$
    if(!tieMap.containsKey("#")) return false; //$NON-NLS-1$
    ExtTie eTie = (ExtTie) tieMap.get("#"); //$NON-NLS-1$
    eTie.setValue(field.substring(1), value);
    return true;
  }

  //если внутреннее подключение
  if (field.indexOf(".") != -1) { //$NON-NLS-1$
    String sAlias = field.substring(0, field.indexOf(".")).toUpperCase(); //$NON-NLS-1$
    String sField = field.substring(field.indexOf(".") + 1); //$NON-NLS-1$
    if (!tieMap.containsKey(sAlias)) return false;
    Object obj = tieMap.get(sAlias);
    if (!(obj instanceof ExtTie)) return true;
    ExtTie eTie = (ExtTie) obj;
    eTie.setValue(sField, value);
    return true;
  }
  //простое поле таблицы
  return super.setValue(field, value);
}

public void Delete(Long FWID) {
  Iterator<Tie> iter = tieMap.values().iterator();
  Tie t;
  while(iter.hasNext()) {
    t = iter.next();
    if(t instanceof ExtTie)
    ((ExtTie) t).Delete(FWID);
  }
}

@Override
public void close() {
  super.close();
  //закрываю связанные таблицы
  closeTie();
}

protected void closeTie() {
  Tie[] ties = new Tie[tieMap.size()];
  ties = tieMap.values().toArray(ties);
  for (Tie tie : ties) {
    tie.close();
  }
}
}
