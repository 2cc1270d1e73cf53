/*
 * Wraps one Rhino JavaScript context and one global scope so host code can evaluate expressions,
 * run script files, call script functions and read script properties. Compiled scripts sit in
 * static maps that all instances share: expressions are keyed by their source text, and files and
 * zip library entries by upper-cased path. runFile checks that map before reading a file from
 * disk. Errors are appended to the file named by the static errFileName or, when it is empty,
 * shown in an Eclipse dialog. With debugging enabled, Rhino gets a DpDebugFrame bound to this
 * engine for each frame it requests, and the frame reads the engine's frame stack and stop flag.
 */
package org.ixvefen.JSEngine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

public class JSEngine {

    /**
     * Entered on the constructing thread by the constructor and never exited in this class.
     */
    Context cx;
    /**
     * Single global scope with the standard objects, shared by eval, runFile and addObject, so
     * script globals persist between calls.
     */
    Scriptable scope;
    /**
     * Only evalString sets this, clearing it at the start of each call.
     */
    Exception exception = null;
    /**
     * Upper-cased absolute paths of files this engine has already started to run.
     */
    Vector<String> incFiles;

    /**
     * Static, so a compiled script is reused by every engine; upper-cased keys make lookups
     * case-insensitive.
     */
    public static HashMap<String, Script> mapScript = new HashMap<String, Script>();
    /**
     * Never trimmed: each distinct expression text stays compiled for the life of the class.
     */
    public static HashMap<String, Script> mapCashedExpr = new HashMap<String, Script>();

    public static int optimizationLevel = -1;
    Stack<DpDebugFrame> stackFrame = new Stack<DpDebugFrame>();
    boolean isStopOnStartNewFrame = false;
    /**
     * Static, so setting it on one engine redirects error output for all engines; each new engine
     * resets it to "".
     */
    public static String errFileName = "";

    public JSEngine() {
        cx = ContextFactory.getGlobal().enterContext();
        // Interpreted mode (-1) is what lets Rhino's debugger receive frames.
        cx.setOptimizationLevel(-1);
        scope = cx.initStandardObjects(null);
        incFiles = new Vector<String>();
        errFileName = "";
        // The debugger is attached only if debugging is enabled when the engine is built.
        if (DpDebugger.getDefault().isEnableDebug()) {
            Debugger deb = new Debugger() {
                public void handleCompilationDone(Context cx,
                        DebuggableScript fnOrScript, String source) {
                }

                public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
                    // A new frame for each script or function invocation, given this engine so it
                    // can reach stackFrame and the stop flag.
                    return new DpDebugFrame(fnOrScript, JSEngine.this);
                }					
            };
            cx.setDebugger(deb, null);
        }
    }

    public void debug() {
    }

    /**
     * Returns the result in string form; on failure it records the exception, shows it and returns
     * null.
     */
    public String evalString(String src) {
        try {
                exception = null;
                Object result = compileExpr(src).exec(cx, scope);
                return Context.toString(result);
        } catch (Exception e) {
            exception = e;
            showError(e, "");
            return null;
        }
    }
	
    // Compiled expressions are cached by their source text
    public static Script compileExpr(String expr) {
        // On a hit the same Script object is returned to any engine; exec then binds it to the
        // caller's context and scope.
        Script script = mapCashedExpr.get(expr);
        if (script == null) {
            Context context = ContextFactory.getGlobal().enterContext();
            script = context.compileString(expr, "", 1, null);
            mapCashedExpr.put(expr, script);
        }
        return script;
    }

    public Object eval(String src, boolean bShowErr) {
        try {
            return compileExpr(src).exec(cx, scope);
        } catch (Exception e) {
            // With bShowErr false, a failure just yields null.
            if (bShowErr) {
                showError(e, "");
            }
            return null;
        }
    }

    public Object eval(String src) {
        return eval(src, true);
    }

    public Object lightEval(String src) {
        // Unlike eval, exceptions reach the caller.
        return compileExpr(src).exec(cx, scope);
    }

    public Object javaToJS(Object obj) {
        return Context.javaToJS(obj, scope);
    }

    public static Object jsToJava(Object obj, Class<? extends Object> cl) {
        return Context.jsToJava(obj, cl);
    }

    public static Object jsToJava(Object obj) {
        return Context.jsToJava(obj, Object.class);
    }

    public boolean addObject(Object obj, String sName) {
        try {
            // Wraps the value as a script object and binds it in the global scope, replacing any
            // existing variable of that name.
            Scriptable jsArgs = Context.toObject(obj, scope);
            scope.put(sName, scope, jsArgs);
            return true;
        } catch (Exception e) {
            showError(e, "");
            return false;
        }
    }

    // Compiles every entry of a zip library; scripts are keyed by "<lib path without extension>/<entry name>"
    public static void compileLib(String sFileLib) {
        try {
            // For "C:/lib/util.zip" this gives "C:/lib/util", so entry "a.js" is stored under
            // "C:/LIB/UTIL/A.JS"; a name without a dot makes substring throw, which is caught.
            String sDir = sFileLib.substring(0, sFileLib.lastIndexOf("."));
            ZipInputStream zin = new ZipInputStream(new FileInputStream(sFileLib));
            ZipEntry entry = null;
            while ((entry = zin.getNextEntry()) != null) {
                // The reader is not closed, because closing it would also close the zip stream and
                // end the loop.
                BufferedReader rd = new BufferedReader(new InputStreamReader(zin));
                Context cont = ContextFactory.getGlobal().enterContext();
                Script script = cont.compileReader(rd, "", 1, null);
                String sFile = sDir + "/" + entry.getName();
                mapScript.put((sFile.toUpperCase()), script);
                zin.closeEntry();
            }
            zin.close();
        } catch (Exception e) {
            // Entries compiled before a failure stay in mapScript; later entries are skipped.
            System.err.println(e.getMessage());
        }
    }
    /**
     * Maps an upper-cased path key to the spelling originally given to compileFile.
     */
    static HashMap<String, String> fileNameMap = new HashMap<String, String>();

    public static String getFile(String sFile) {
        // A hit needs compileFile to have received a path whose upper-cased string equals this
        // absolute form; otherwise the input comes back unchanged.
        String sKey = new File(sFile).getAbsoluteFile().toString().toUpperCase();
        if (fileNameMap.containsKey(sKey)) {
            return fileNameMap.get(sKey);
        } else {
            return sFile;
        }
    }

    public static Script compileFile(String sFileSrc) {
        return compileFile(sFileSrc, "utf8");
    }

    public static Script compileFile(String sFileSrc, String encoding) {
        File fSrc = null;
        try {
            fSrc = new File(sFileSrc);
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    new FileInputStream(fSrc), encoding));
            Context cont = ContextFactory.getGlobal().enterContext();
            cont.setOptimizationLevel(-1);
            // The source name from getScriptName appears in error messages and script stack
            // traces.
            Script script = cont.compileReader(rd, getScriptName(fSrc.getAbsolutePath()), 1, null);
            rd.close();
            // Keyed by the path as given, not made absolute, while runFile looks up absolute
            // paths.
            mapScript.put((fSrc.toString().toUpperCase()), script);
            fileNameMap.put(fSrc.toString().toUpperCase(), sFileSrc);
            return script;
        } catch (Exception e) {
            // On failure a dialog appears only when no error file is set; null is returned and the
            // maps are left unchanged.
            if (errFileName.equals("")) {
                JOptionPane.showMessageDialog(null, e.getLocalizedMessage(), "compile Java Script Error " + fSrc.getName(), JOptionPane.ERROR_MESSAGE);
            }
            return null;
        }
    }

    public Object runFile(String sFileSrc) {
        return runFile(sFileSrc, "utf8", false);
    }

    public Object runFile(String sFileSrc, boolean ignoreFileNotFound) {
        return runFile(sFileSrc, "utf8", ignoreFileNotFound);
    }

    public Object runFile(String sFileSrc, String encoding, boolean ignoreFileNotFound) {
        File fSrc = null;
        try {
            fSrc = new File(sFileSrc);
            String sFileKey = (new File(fSrc.getAbsolutePath())).toString()
                    .toUpperCase();
            // each file is run at most once per engine
            if (incFiles.contains(sFileKey)) {
                return null;
            }
            incFiles.add(sFileKey);
            Script script = mapScript.get(sFileKey);
            // A precompiled script runs in this engine's scope; otherwise the file is evaluated
            // directly and its compiled form is not cached.
            if (script != null) {
                return script.exec(cx, scope);
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    new FileInputStream(fSrc), encoding));
            Object obj = cx.evaluateReader(scope, rd,
                getScriptName(fSrc.getAbsolutePath()), 1, null);
            rd.close();
            return obj;
        } catch (Exception e) {
            // A missing file is ignored only when asked; any other failure is printed and
            // reported.
            if (ignoreFileNotFound && e instanceof FileNotFoundException) {
                return null;
            }
            e.printStackTrace();
            final IWorkbenchWindow iw = JSEnginePlugin.getDefault()
                    .getWorkbench().getActiveWorkbenchWindow();
            // writeError returns false when no error file is set, so a dialog is shown instead,
            // with the script stack appended for Rhino errors.
            if (!writeError(fSrc.getName(), e.getLocalizedMessage())) {
                String sErrMsg = e.getLocalizedMessage();
                if (e instanceof RhinoException) {
                    sErrMsg += "\n" + ((RhinoException) e).getScriptStackTrace();
                }
                MessageDialog.openError(iw.getShell(),
                        "Java Script Error " + fSrc.getName(), sErrMsg);
            }
            return null;
        }
    }

    /**
     * Not recorded in incFiles and not cached; the stream is not closed here.
     */
    public Object evaluateStream(InputStream is, String name, String encoding)  {
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, encoding));
            return cx.evaluateReader(scope, rd, name, 1, null);
        } catch (Exception e) {
            e.printStackTrace();
            final IWorkbenchWindow iw = JSEnginePlugin.getDefault()
                    .getWorkbench().getActiveWorkbenchWindow();
            if (!writeError(name, e.getLocalizedMessage())) {
                String sErrMsg = e.getLocalizedMessage();
                if (e instanceof RhinoException) {
                    sErrMsg += "\n" + ((RhinoException) e).getScriptStackTrace();
                }
                MessageDialog.openError(iw.getShell(), "Java Script Error " + name, sErrMsg);
            }
            return null;
        }
    }
	
    // Shortens the path to start at "JDebet" and uses forward slashes
    public static String getScriptName(String fileName) {
        // "C:\\work\\JDebet\\js\\a.js" becomes "JDebet/js/a.js"; without the marker the path is
        // returned as is, backslashes included.
        int n = fileName.indexOf("JDebet");
        if (n == -1) {
            return fileName;
        }
        fileName = fileName.substring(n);
        fileName = fileName.replace("\\", "/");
        return fileName;
    }

    public static void reportError(String sMsg) {
        // Hands the message to Rhino's error reporting for the current thread's context.
        Context.reportError(sMsg);
    }

    public Object callObjectMethod(Object obj, String sFunc, Object[] arg) {
        return callObjectMethod(obj, sFunc, arg, true);
    }

    public Object callObjectMethod(Object obj, String sFunc, Object[] arg, boolean showErr) {
        // A null argument array becomes empty and a null target means the global scope.
        if (arg == null) {
            arg = new Object[0];
        }
        if (obj == null) {
            obj = scope;
        }
        if (obj instanceof Scriptable) {
            try {
                Object ret = null;
                // For a function object sFunc is ignored: the function is called by its own name
                // on its parent scope.
                if (obj instanceof NativeFunction) {
                    NativeFunction func = (NativeFunction) obj;
                    ret = NativeObject.callMethod(func.getParentScope(), func.getFunctionName(), arg);
                } else {
                    ret = NativeObject.callMethod((Scriptable) obj, sFunc, arg);
                }
                // Wrapped Java results are unwrapped, so callers get the Java object itself.
                if ((ret != null) && (ret instanceof NativeJavaObject)) {
                    ret = ((NativeJavaObject) ret).unwrap();
                }
                return ret;
            } catch (Exception e) {
                if (showErr) {
                    showError(e, "");
                }
                return null;
            }
        }
        // A target that is not a script object yields null without calling anything.
        return null;
    }

    public boolean hasFunction(Object obj, String sFunc) {
        if (obj == null) {
            obj = scope;
        }
        // A target that is not Scriptable throws here; only script functions count, not other
        // callables.
        Object ret = NativeObject.getProperty((Scriptable) obj, sFunc);
        return ret instanceof NativeFunction;
    }

    public Object getObjectProperty(Object obj, String sProp) {
        if (obj == null) {
            obj = scope;
        }
        if (obj instanceof Scriptable) {
            Object objRet = NativeObject.getProperty(
                    (Scriptable) obj, sProp);
            // A missing property and a script null both come back as Java null.
            if (objRet == UniqueTag.NOT_FOUND
                    || objRet == UniqueTag.NULL_VALUE) {
                return null;
            }
            if (objRet instanceof NativeJavaObject) {
                objRet = jsToJava(objRet);
            }
            return objRet;
        }
        return null;
    }

    public boolean hasGlobalVar(String sVar) {
        return NativeObject.hasProperty(scope, sVar);
    }

    private static void showError(final Exception ex, final String Msg) {
        // syncExec runs the dialog on the SWT UI thread and waits for it, so callers may be on any
        // thread.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                final IWorkbenchWindow iw = JSEnginePlugin.getDefault()
                        .getWorkbench().getActiveWorkbenchWindow();
                // When an error file is set, these errors are neither shown nor written.
                if (errFileName.equals("")) {
                    MessageDialog.openError(iw.getShell(),
                            "Java Script Error " + Msg, ex.getLocalizedMessage());
                }
            }
        });
    }

    public void exit() {
    }

    public void setErrFileName(String sName) {
        // Static: applies to every engine.
        errFileName = sName;
    }

    // Appends the error to errFileName if one is set; returns false when no error file is configured
    private static boolean writeError(String sSrc, String sErr) {
        // For instance, writeError("a.js", "x") appends the line "a.js > JSEngine > x".
        if (errFileName.equals("")) {
            return false;
        }
        writeToFile(sSrc + " > JSEngine > " + sErr, errFileName);
        return true;
    }

    private static void writeToFile(String sText, String sFile) {
        try {
            File file = new File(sFile);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opened in append mode so earlier errors are kept.
            FileWriter fw = new FileWriter(sFile, true);
            BufferedWriter bw = new BufferedWriter(fw);
            // Newlines are flattened so each error takes exactly one line; any I/O failure is
            // ignored.
            sText = sText.replaceAll("\n", " ");
            bw.write(sText);
            bw.newLine();
            bw.close();
        } catch (Exception e) {
        }

    }

    /**
     * Stack of debug frames for this engine; the setter replaces the whole stack.
     */
    public Stack<DpDebugFrame> getStackFrame() {
        return stackFrame;
    }

    public void setStackFrame(Stack<DpDebugFrame> stackFrame) {
        this.stackFrame = stackFrame;
    }

    public boolean isStopOnStartNewFrame() {
        return isStopOnStartNewFrame;
    }

    public void setStopOnStartNewFrame(boolean isStopOnStartNewFrame) {
        this.isStopOnStartNewFrame = isStopOnStartNewFrame;
    }

    /**
     * Only evalString sets it, so eval and runFile failures are not reflected.
     */
    public Exception lastExeption() {
        return exception;
    }
}
