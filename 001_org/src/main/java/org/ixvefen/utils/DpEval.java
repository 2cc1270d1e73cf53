/*
 * Evaluates short script expressions against named values from several sources, using a JSEngine
 * that has loaded the system scripts and holds this object as "oObjEval". eval returns quoted
 * literals and bare names directly; anything else goes to parse, which rewrites each name into
 * script text that the engine can evaluate, and then to lightEval. The script text for a plain
 * variable calls back into getVar. getVar looks in the attached document, then the variable and
 * expression maps, then the row or header tables chosen by the name's first letter, and finally
 * the script's getPar.
 */
package org.ixvefen.utils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.business.DpObject;
import org.ixvefen.JSEngine.JSEngine;
import org.ixvefen.JSEngine.JSEnginePlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

public class DpEval {

  /**
   * Keys are lower-cased by addVar, but getVar and replaceVar also look them up by the exact name
   * they are given.
   */
  HashMap<String, Object> vars = new HashMap();
  HashMap<String, String> exprs = new HashMap();
  /**
   * Caches the script text made for each name, keyed by its lower-case form; nothing in this class
   * ever clears it, so entries last as long as the object.
   */
  HashMap<String, String> parsedVars = new HashMap();
  
  /**
   * Matches single- or double-quoted literals so parse can blank them out before it scans for
   * names.
   */
  public static Pattern pattQuotes = Pattern.compile("(\\'[^\\']*\\')|(\\\"[^\\\"]*\\\")");
  /**
   * A name is a letter followed by at least one word character or dot, then a non-word character
   * or the end. In "a + bc.d" only "bc.d" matches, because a one-letter name needs a second
   * character.
   */
  public static Pattern pattVar = Pattern.compile("([a-zA-Z][\\w\\.]+)([^\\w]|\\z)");
  /**
   * Unlike pattVar, this whole-string test also accepts one-letter names such as "x".
   */
  public static Pattern pattVarOnly = Pattern.compile("^[a-zA-Z][\\w\\.]*$");
  public static Pattern pattStringOnly = Pattern.compile("^\"[^\"]*\"$");

  private JSEngine jsEng = null;
  private DpObject jDoc = null;
  DpXTable rTable;
  Object hTable;
  Object jsEval;

  /**
   * Creates its own engine and registers this object as "Task". setJsEngine then loads the system
   * scripts and registers it as "oObjEval".
   */
  public DpEval() {
    JSEngine js = new JSEngine();

    js.addObject(this, "Task");
    setJsEngine(js);
    jsEng.addObject(this, "oObjEval");
  }

  public DpEval(JSEngine js) {
    setJsEngine(js);
  }

  /**
   * Runs the no-argument constructor first, so a fresh engine is built before the document is
   * attached.
   */
  public DpEval(DpObject obj) {
    this();
    setJDoc(obj);
  }

  public void setJSEval(Object oJsEval) {
    jsEval = oJsEval;
  }

  /**
   * Runs both system scripts on every call, even for an engine passed in that has already run
   * them, and then exposes this object under the name the generated script text calls back
   * through.
   */
  public void setJsEngine(JSEngine js) {
    jsEng = js;
    jsEng.runFile(DebetApp.getDefault().getScriptDir()+"sys/main.js");
    jsEng.runFile(DebetApp.getDefault().getScriptDir()+"sys/udfs.js");
    jsEng.addObject(this, "oObjEval");
  }

  /**
   * The path is relative to the application's script directory, and the result is true even when
   * nothing checks that the file ran.
   */
  public boolean include(String sFile) {
    jsEng.runFile(DebetApp.getDefault().getScriptDir()+sFile);
    return true;
  }

  public Object getSys() {
    return DebetApp.getDefault();
  }

  public void addVar(String varName, Object value) {
    vars.put(varName.toLowerCase(), value);
  }

  public void addExpr(String varName, String expr) {
    exprs.put(varName.toLowerCase(), expr);
  }

  /**
   * The result is null when evaluation fails or when nothing resolves, so callers cannot tell
   * those two cases apart.
   */
  public Object eval(String expr) {
    Object value = null;

    // For "\"abc\"" the quotes are stripped and abc is returned without calling the engine. "\"\""
    // gives an empty non-null sequence, so it also skips the engine.
    if (pattStringOnly.matcher(expr).find()) {
      value = expr.subSequence(1, expr.length() - 1);
    }
    if (pattVarOnly.matcher(expr).find()) {
      value = this.getVar(expr);
    }

    // A bare name whose getVar is null falls through to parse and evaluation as well.
    if (value==null) {
      String parsedExpr = parse(expr);

      try {
        value = jsEng.lightEval(parsedExpr);
      } catch (Exception e) {
        IWorkbenchWindow iw = JSEnginePlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
        MessageDialog.openError(iw.getShell(), "Ошибка при обработке выражения", "Выражение " + expr + "\n\n" + parsedExpr + "\n\n" + e.getLocalizedMessage());
        return null;
      }
    }
    return value;
  }

  String parse(String expr) {
    String parsedExpr = expr;
    Matcher match = pattQuotes.matcher(expr);
    // The blanked copy is used only to find names. The replacements are made in the full
    // expression.
    String exprClear = match.replaceAll("");

    Matcher matchVar = pattVar.matcher(exprClear);
    HashMap<String, String> worked = new HashMap();

    while (matchVar.find()) {
      String curVar = matchVar.group(1);

      // Each distinct name is rewritten once, because replaceVar already replaces every occurrence
      // of it.
      if (worked.get(curVar) == null) {
        parsedExpr = replaceVar(parsedExpr, curVar);
        worked.put(curVar, "+");
      }
    }

    return parsedExpr;
  }

  String replaceVar(String expr, String var) {
    String varExpr = null;

    // These script keywords also match pattVar, so they are left untouched.
    if (var.equals("null") || var.equals("new") || var.equals("true") || var.equals("false") || var.equals("typeof")) return expr;
    
    String varLower = var.toLowerCase();

    // When the cache misses, sources are tried with the exact name first and then with the
    // lower-case name: engine globals, the cache, plain variables and stored expressions.
    if (parsedVars.get(var) != null) {
      varExpr = parsedVars.get(varLower);
    } else {
      if (jsEng.hasGlobalVar(var)) {
        varExpr = var;
      } else if (vars.get(var) != null) {
        varExpr = "toScrObj(oObjEval.getVar(\""+var+"\"))";
      } else if (exprs.get(var) != null) {
        // Stored expressions are parsed recursively and wrapped in parentheses, so "a+b" stays
        // grouped inside "x*(a+b)".
        varExpr = "(" + parse(exprs.get(var)) + ")";
      } else if (jsEng.hasGlobalVar(varLower)) { // еще раз ищем в нижнем регистре
        varExpr = varLower;
      } else if (parsedVars.get(varLower) != null) {
        varExpr = parsedVars.get(varLower);
      } else if (vars.get(varLower) != null) {
        varExpr = "toScrObj(oObjEval.getVar(\""+varLower+"\"))";
      } else if (exprs.get(varLower) != null) {
        varExpr = "(" + parse(exprs.get(varLower)) + ")";
      } else {
        // As a last step, the engine is asked to run getPar. If it returns null, the name is
        // routed back through getVar at evaluation time.
        Object testPar = jsEng.eval("getPar('"+var+"')");
        if (testPar==null) {
          varExpr = "toScrObj(oObjEval.getVar(\""+var+"\"))";
        } else {
          varExpr = "getPar('"+var+"')";
        }
      }
      parsedVars.put(varLower, varExpr);
    }

    // The \b anchors stop "qty" from also rewriting "qty2" or "maxqty".
    Pattern patternVar = Pattern.compile("\\b" + var + "\\b");
    Matcher matcher = patternVar.matcher(expr);
    String parsedEpxr = matcher.replaceAll(varExpr);

    return parsedEpxr;
  }

  /**
   * var must be non-empty: the prefix checks below take its first character.
   */
  public Object getVar(String var) {
    Object value = null;

    if (jDoc!=null) {
      value = jDoc.getVar(var);
    }

    if (value == null) {
      value = vars.get(var);
    }

    if (value == null) {
      if (exprs.get(var) != null) {
        value = eval(exprs.get(var));
      }
    }

    // "r" prefix: value from the row table
    if (value == null) {
      // With a document attached, the full name goes to its row table. Otherwise the prefix is
      // dropped, so "rSum" reads "Sum" from rTable.
      String sFirst = var.substring(0, 1).toLowerCase();

      if (sFirst.equals("r")) {
        if (jDoc!=null) {
          value = jDoc.getRowTable().getValue(var);
        } else if (rTable != null) {
          value = rTable.getValue(var.substring(1));
        }
      }

    }

    // "h" prefix: value from the header table
    if (value==null) {
      String sFirst = var.substring(0, 1).toLowerCase();

      // hTable may be a DpXTable or a script object; for a script object the value is read as a
      // property through the engine.
      if (sFirst.equals("h")&&(hTable!=null)) {
        if (hTable instanceof DpXTable) {
          value = ((DpXTable)hTable).getValue(var.substring(1));
        } else {
          value = jsEng.getObjectProperty(hTable, var.substring(1));
        }
      }
    }

    if (value==null) {
      String sFirst = var.substring(0, 1).toLowerCase();

      // Names starting with f or # keep their first character and are read from the header source
      // as they are.
      if (sFirst.equals("f")||sFirst.equals("#")) {
        if (hTable instanceof DpXTable) {
          value = ((DpXTable)hTable).getValue(var);
        } else {
          value = jsEng.getObjectProperty(hTable, var);
        }
      }
    }

    if (value != null) {
      return value;
    }

    // When no source has the value, the engine's getPar function is called with the name
    // unchanged.
    value = jsEng.callObjectMethod(null, "getPar", new Object[]{var});
    if (value != null) {
      return value;
    }
    return value;
  }

  public void setJDoc(DpObject obj) {
    jDoc = obj;
  }

  public void setHTable(Object tbl) {
    hTable = tbl;
  }

  public void setRowTable(DpXTable tbl) {
    rTable = tbl;
  }

  public DpXTable getRowTable() {
    return rTable;
  }

}
