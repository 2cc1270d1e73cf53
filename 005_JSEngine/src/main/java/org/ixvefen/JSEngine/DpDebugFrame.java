/*
 * Rhino debug frame for one script or function invocation, feeding a debugger UI. onEnter stores
 * the activation and this scopes and pushes the frame onto the engine's stack. onLineChange
 * records the current line and hands control to DpDebugger on a breakpoint or a pending step.
 * onExit pops the frame and clears its references. In between, getVariableNames, getObject,
 * calcExpr and calcObject read the stored scopes to list variables as "name|type|value" strings,
 * follow dotted paths and evaluate expressions.
 */
package org.ixvefen.JSEngine;

import java.util.Vector;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeCall;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableObject;
import org.mozilla.javascript.debug.DebuggableScript;

public class DpDebugFrame implements DebugFrame {
	
	DebuggableScript fnOrScript = null;
	JSEngine engine = null;
	String sourceName = "";
	String funcName = "";
	/**
	 * While true, every line change in this frame stops execution. It is set by a debugger
	 * statement, by setStopNextLine, or by onEnter when the engine requested a stop on a new
	 * frame.
	 */
	boolean isStopNextLine = false;
	Scriptable activation = null;
	Scriptable thisObj = null;
	String calcResult = "";
	
    /**
     * A null function name becomes "" here, so getFuncName never returns null.
     */
    public DpDebugFrame(DebuggableScript fnOrScript, JSEngine eng){
    	this.fnOrScript = fnOrScript;
    	sourceName = fnOrScript.getSourceName();
    	engine = eng;
    	funcName = fnOrScript.getFunctionName();
    	if(funcName == null) funcName = "";
    }

    int currNumber = 0;
    
	/**
	 * A breakpoint takes precedence over a pending step. The last argument is true for a
	 * breakpoint stop and false for a step stop.
	 */
	public void onLineChange(Context cx, int lineNumber) {
		currNumber = lineNumber;
		if(DpDebugger.getDefault().isSetBreakpoint(sourceName, lineNumber)){
			DpDebugger.getDefault().stopedExecution(sourceName, lineNumber, fnOrScript.getFunctionName(), engine, true);
		}else if(isStopNextLine){
			DpDebugger.getDefault().stopedExecution(sourceName, lineNumber, fnOrScript.getFunctionName(), engine, false);
		}
	}
	
	/**
	 * The frame is popped first, so the size check sees the remaining depth. A resume is sent only
	 * when stepping leaves the outermost frame. The scopes are then released.
	 */
	public void onExit(Context cx, boolean byThrow, Object resultOrException) {
		engine.getStackFrame().pop();
		if(engine != null && isStopNextLine && engine.getStackFrame().size() == 0){
			DpDebugger.getDefault().sendResume();
		}
		engine = null;
		activation = null;
		thisObj = null;
	}

	public void onExceptionThrown(Context cx, Throwable ex) {
	}

	/**
	 * The engine's stop-on-new-frame request is consumed by the first frame that enters, so only
	 * that frame starts out stepping.
	 */
	public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args){
		this.activation = activation;
		this.thisObj = thisObj;
		engine.getStackFrame().push(this);
		if(engine.isStopOnStartNewFrame()){
			setStopNextLine(true);
			engine.setStopOnStartNewFrame(false);
		}
	}
	
	/**
	 * ID is resolved through getObject, with an empty ID meaning the activation scope.
	 * DebuggableObject ids also include non-enumerable properties. For example, array element 2
	 * holding 5 yields "[2]|number|5".
	 */
	public String[] getVariableNames(String ID){
		Vector<String> retVec = new Vector<String>();
		ContextFactory.getGlobal().enterContext();
		Scriptable jsObj = getObject(ID);
		if(jsObj != null) {
			Object[] objs = new Object[0];
			if(jsObj instanceof DebuggableObject) objs = ((DebuggableObject)jsObj).getAllIds();
			else objs = jsObj.getIds();
			for (int i=0; i<objs.length; i++) {
				String var = "";
				Object obj = null;
				if(objs[i] instanceof Integer){	
					var = "[" + ((Integer)objs[i]).intValue() + "]";
					obj = jsObj.get(((Integer)objs[i]).intValue(), jsObj);
				}else{
					var = objs[i].toString();
					obj = jsObj.get(var, jsObj);
				}
				// If converting the value fails, the entry falls back to getType plus plain
				// toString.
				try{
					if (obj instanceof NativeJavaObject) {
						Object objJava = Context.jsToJava(obj, Object.class);
						var += "|java:" + objJava.getClass().getName() + "|" + formatString(objJava.toString());
					} else if(obj instanceof Function){
						var += "|" + "function" + "|" + "function";
					} else if(obj instanceof NativeCall){
					} else if (obj instanceof NativeArray) {	// NativeArray
						var += "|" + "object" + "|[object Array]";
					} else if (obj instanceof Scriptable) {
						String objStr = obj.toString();
						try{
							objStr = Context.toString(obj);	
						}catch(Exception e){
							System.err.println(e.getMessage());
						}
						var += "|" + "object" + "|" + formatString(objStr);
					}else{
						var += "|" + getType(obj, var) + "|" +  formatString(Context.toString(obj));
					}	
				}catch(Exception e){
					var += "|" + getType(obj, var) + "|" +  formatString(obj.toString());
				}
				retVec.add(var);
			}
			// The root listing gets synthetic this and __parent__ entries, so the UI can descend
			// into them via getObject.
			if(ID == null || ID.equals("")){
				retVec.add("this|object|object");
				retVec.add("__parent__|object|");
			}
			return (String[])retVec.toArray(new String[retVec.size()]);
		}
		return new String[0];
	}

	/**
	 * Resolves a dotted path one segment at a time. For "this.a.b", the walk starts at thisObj,
	 * the "this" segment keeps it, then a and b are read in turn. Any segment that is not
	 * Scriptable makes the result null.
	 */
	public Scriptable getObject(String name){
		if(name == null || name.equals("")) return activation;
		String[] ids = name.split("\\.");
		Scriptable obj = ids[0].equals("this") ? thisObj : activation;	
		for(int i=0; i<ids.length; i++){
			obj = getObject(ids[i], obj);
			if(obj == null) return null;
		}
		return obj;
	}
	
	public Scriptable getObject(String name, Scriptable obj){
		if(obj == null) obj = thisObj;
		if(name.equals("this")) return (obj == null) ? thisObj : obj;
		if(name.equals("__proto__")) return obj.getPrototype();
		if(name.equals("__parent__")) return obj.getParentScope();
		Object ret = null;
		// "calc:" evaluates the rest as an expression. "[n]" is unwrapped and parsed as an index,
		// and a non-numeric index leaves ret null.
		if(name.startsWith("calc:")){
			ret = calcObject(name.substring(5));
		}else{
			if(name.startsWith("[")){
				name = name.substring(1).trim();
				name = name.substring(0, name.length()-1);
				name = name.trim();
				try{
					Integer idx = Integer.parseInt(name);
					ret = ScriptableObject.getProperty(obj, idx.intValue());
				}catch(Exception e){}
			}else{
				ret = ScriptableObject.getProperty(obj, name);
			}
		}
		if(ret != null && (ret instanceof Scriptable)) return (Scriptable)ret;
		return null;
	}

	/**
	 * Evaluates with activation as scope and thisObj as this. The result is prefixed "ok:" or
	 * "err:" plus the exception message, and functions report only "ok:function".
	 */
	public String calcExpr(String expr){
		String calcResult = "";
		try {
			Context cx = ContextFactory.getGlobal().enterContext();
			Callable script = (Callable)cx.compileString(expr, "", 0, null);
			Object result = script.call(cx, activation, thisObj, ScriptRuntime.emptyArgs);
			if((result instanceof NativeCall) || (result instanceof Function)){
				calcResult = "ok:function";
			}else{
				calcResult = "ok:" + formatString(Context.toString(result));
			}
		}catch (Exception e) {
			calcResult = "err:" +e.getMessage();
		}
		return calcResult;
	}
	/**
	 * Same evaluation as calcExpr, but returns the raw value, or null on any failure.
	 */
	public Object calcObject(String expr){
		try {
			Context cx = ContextFactory.getGlobal().enterContext();
			Callable script = (Callable)cx.compileString(expr, "", 0, null);
			Object result = script.call(cx, activation, thisObj, ScriptRuntime.emptyArgs);
			return result;
		}catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * A variable named arguments reports its own name as its type. Scriptables report their class
	 * name, for example "Object".
	 */
	public String getType(Object obj, String id){
		if(id.equals("arguments")) return id;
		if(obj instanceof Number) return "number";
		if(obj instanceof String) return "string";
		if(obj instanceof Boolean) return "boolean";
		if(obj instanceof Undefined) return "undefined";
		if(obj instanceof Scriptable){
			return ((Scriptable)obj).getClassName();
		}
		if(obj == null){
			return null;
		}
		return "object";
	}
	
	public void onDebuggerStatement(Context cx){
		isStopNextLine = true;
	}
	
	/**
	 * Line breaks become spaces, so a multi-line value stays within its single "name|type|value"
	 * entry.
	 */
	public String formatString(String str){
		str = str.replaceAll("\n", " ");
		str = str.replaceAll("\r", " ");
		return str;
	}
	
	public boolean isStopNextLine() {
		return isStopNextLine;
	}

	public void setStopNextLine(boolean isStopNextLine) {
		this.isStopNextLine = isStopNextLine;
	}

	public JSEngine getEngine() {
		return engine;
	}
	public String getSourceName(){
		return sourceName;
	}

	public String getFuncName() {
		return funcName;
	}

	/**
	 * This is the line last reported to onLineChange, 0 before the first one.
	 */
	public int getCurrNumber() {
		return currNumber;
	}

}
