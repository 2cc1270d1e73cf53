/*
 * Runs a single shared debugger that talks to a client over two loopback sockets: a command port
 * where each connection gets its own thread that reads one command per line and writes one reply
 * line, and an event port whose latest connection receives state notices such as suspended,
 * resumed and terminated. Breakpoints are kept per source name in sourceInfoMap. The engine calls
 * stopedExecution when it halts; that method records the current position and spins until a
 * command thread sets isResume or isStep. enableDebug must run first, because stopedExecution does
 * nothing until an event client has connected.
 */
package org.ixvefen.JSEngine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public class DpDebugger {
	
	/**
	 * Created on first call to getDefault and then returned on every later call.
	 */
	private static DpDebugger debugger = null;
	
	ServerSocket responseSocket = null;
	/**
	 * Shared by every DpResponseThread; each new command connection replaces both streams.
	 */
	PrintWriter  responseWriter = null;
	BufferedReader responseReader = null;
	
	ServerSocket handleEventSocket = null;
	/**
	 * Replaced on each event connection, so only the most recent event client receives notices.
	 */
	PrintWriter   handleEventWriter = null;
	
	private boolean isEnableDebug = false;
	String currSouseName = "";
	int currLine = 0;
	String currFuncName = "";
	JSEngine currEngine = null;
	
	/**
	 * Read by the waiting loop in stopedExecution and set by command threads.
	 */
	boolean isResume = true;
	boolean isStep = true;
	
	
	HashMap<String, DpSourceInfo> sourceInfoMap = new HashMap<String, DpSourceInfo>();
	
	public void enableDebug(){
		try{
			// Port 7777 serves commands and port 8888 serves events, both bound to loopback only;
			// if either bind fails, the stack trace is printed and isEnableDebug stays false.
			responseSocket = new ServerSocket(7777, 50, InetAddress.getLoopbackAddress());
			handleEventSocket = new ServerSocket(8888, 50, InetAddress.getLoopbackAddress());
			Thread threadResponse = new Thread(){
				public void run(){
					while(true){
						try{
							// This accept loop never exits, and each command connection runs
							// concurrently on its own thread.
							Socket socket = responseSocket.accept();
							Thread responseThread = new DpResponseThread(socket);
							responseThread.start();
						}catch(Exception e){}
					}
				}
			};
			threadResponse.start();

			Thread threadHandleEvent = new Thread(){
				public void run(){
					while(true){
						try{
							Socket socket = handleEventSocket.accept();
							handleEventWriter = new PrintWriter(socket.getOutputStream());
							handleEventWriter.println("started");
							handleEventWriter.flush();
						}catch(Exception e){}
					}
				}
			};
			threadHandleEvent.start();
			isEnableDebug = true;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void setBreakpoint(String source, int line){
		DpSourceInfo info = sourceInfoMap.get(source);
		if(info == null){
			info = new DpSourceInfo();
			sourceInfoMap.put(source, info);
		}
		info.setBreakpoint(line);
	}
	public void clearBreakpoint(String source, int line){
		DpSourceInfo info = sourceInfoMap.get(source);
		if(info != null){
			info.clearBreakpoint(line);
		}
	}
	/**
	 * The first key that matches ignoring case replaces source, so a query for "Main.js" finds
	 * breakpoints set under "main.js"; the exact lookup below then uses that key.
	 */
	public boolean isSetBreakpoint(String source, int line){
		for(String key : sourceInfoMap.keySet()){
			if(source.equalsIgnoreCase(key)){
				source = key;
				break;
			}
		}
		DpSourceInfo info = sourceInfoMap.get(source);
		if(info != null){
			return info.isSetBreakpoint(line);
		}
		return false;
	}
	
	/**
	 * Returns the reply text for one command; successful set or clear commands and unrecognised
	 * commands all answer "ok".
	 */
	public String executeDebuggerCommand(String str){
		System.err.println(str);
		if(str.startsWith("set ") || str.startsWith("clear ")){
			boolean isSet = str.startsWith("set");
			String brkpointInfo = str.substring(isSet ? 4 : 6);
			brkpointInfo = brkpointInfo.trim();
			int n = brkpointInfo.lastIndexOf(" ");
			if(n == -1) return "error";
			String source = brkpointInfo.substring(0, n).trim(); 
			String sLine = brkpointInfo.substring(n + 1).trim();
			int line = 0;
			try{
				line = Integer.parseInt(sLine);
			}catch(Exception e){
				return "error";
			}
			if(isSet){
				setBreakpoint(source, line);
			}else{
				clearBreakpoint(source, line);
			}
		}else if(str.equals("stack")){
			String sRet = "";
			// A stack is reported only while stopped at a positive line; each frame is written as
			// source|line|function and frames are joined with "#".
			if(currLine > 0 && currEngine != null){
				DpDebugFrame[] frames = (DpDebugFrame[])currEngine.getStackFrame().toArray(new DpDebugFrame[0]);
				for(int i=0; i<frames.length; i++){
					String sFrame = frames[i].getSourceName() + "|" + frames[i].getCurrNumber() + "|" + frames[i].getFuncName();
					if(i > 0) sRet += "#";
					sRet += sFrame;
				}
			}
			return sRet;
		}else if(str.equals("resume")){
			if(currEngine != null){
				DpDebugFrame[] frames = (DpDebugFrame[])currEngine.getStackFrame().toArray(new DpDebugFrame[0]);
				for(int i=0; i<frames.length; i++){
					// Clearing every frame's stop flag lets execution run on to the next
					// breakpoint, and isResume releases the wait in stopedExecution.
					frames[i].setStopNextLine(false);
				}
			}
			isResume = true;
			return "ok";
		}else if(str.equals("step")){
			if(currEngine != null){
				DpDebugFrame[] frames = (DpDebugFrame[])currEngine.getStackFrame().toArray(new DpDebugFrame[0]);
				for(int i=0; i<frames.length; i++){
					frames[i].setStopNextLine(true);
				}
			}
			isResume = false;
			isStep = true;
			return "ok";
		}else if(str.equals("stepinto")){
			if(currEngine != null){
				DpDebugFrame[] frames = (DpDebugFrame[])currEngine.getStackFrame().toArray(new DpDebugFrame[0]);
				for(int i=0; i<frames.length; i++){
					frames[i].setStopNextLine(true);
				}
				// Unlike step, this also halts as soon as a new frame starts, which enters called
				// functions.
				currEngine.setStopOnStartNewFrame(true);
			}
			isResume = false;
			isStep = true;
			return "ok";
		}else if(str.equals("stepreturn")){
			if(currEngine != null){
				DpDebugFrame[] frames = (DpDebugFrame[])currEngine.getStackFrame().toArray(new DpDebugFrame[0]);
				for(int i=0; i<frames.length; i++){
					frames[i].setStopNextLine(true);
				}
				// Every frame except the top one stops at its next line, so execution halts only
				// after control is back in a caller.
				DpDebugFrame frame = (DpDebugFrame)currEngine.getStackFrame().peek();
				frame.setStopNextLine(false);
			}
			isResume = false;
			isStep = true;
			return "ok";
		}else if(str.startsWith("vars ")){
			String ret = "";
			if(currEngine != null){
				// For "vars 2 obj", stackID is 2 and objName is "obj"; if the first word is not a
				// number, stackID stays -1 and the top frame is used. Names are joined with
				// "$#@#$".
				String idStack = str.substring(4);
				idStack = idStack.trim();
				int n = idStack.indexOf(" ");
				String objName = "";
				int stackID = -1;
				if(n != -1){
					objName = idStack.substring(n + 1).trim();
					idStack = idStack.substring(0, n).trim();
				}
				try{
					stackID = Integer.parseInt(idStack);
				}catch(Exception e){}
				String[] vars = null;
				if(stackID != -1){
					DpDebugFrame frame = (DpDebugFrame)currEngine.getStackFrame().elementAt(stackID);
					vars = frame.getVariableNames(objName);
				}else{
					vars = ((DpDebugFrame)currEngine.getStackFrame().peek()).getVariableNames(objName);
				}
				for(int i=0; i<vars.length; i++){
					if(i > 0) ret += "$#@#$";
					ret += vars[i];
				}
			}
			return ret;
		}else if(str.startsWith("calc ")){
			String result = null;
			if(currEngine != null){
				// For "calc 0 a + b", stackID is 0 and the expression is "a + b"; everything after
				// the first space that follows the id belongs to the expression.
				String idStack = str.substring(4);
				idStack = idStack.trim();
				int n = idStack.indexOf(" ");
				String exprString = "";
				int stackID = -1;
				if(n != -1){
					exprString = idStack.substring(n + 1).trim();
					idStack = idStack.substring(0, n).trim();
				}
				try{
					stackID = Integer.parseInt(idStack);
				}catch(Exception e){}
				if(stackID != -1){
					DpDebugFrame frame = (DpDebugFrame)currEngine.getStackFrame().elementAt(stackID);
					result = frame.calcExpr(exprString);
				}else{
					result = ((DpDebugFrame)currEngine.getStackFrame().peek()).calcExpr(exprString);
				}
				return result;
			}else{
				return "err:no carent task";
			}
		}else if(str.equals("exit")){
			if(currEngine != null){
				// Stop flags are cleared so a paused engine runs freely, and the event client is
				// told "terminated"; the returned "exit" makes DpResponseThread close its
				// connection.
				DpDebugFrame[] frames = (DpDebugFrame[])currEngine.getStackFrame().toArray(new DpDebugFrame[0]);
				for(int i=0; i<frames.length; i++){
					frames[i].setStopNextLine(false);
				}
				if(frames.length > 0){
					DpDebugFrame frame = (DpDebugFrame)currEngine.getStackFrame().peek();
					frame.setStopNextLine(false);
				}
			}
			if(handleEventWriter != null){
				handleEventWriter.println("terminated");
				handleEventWriter.flush();
			}
			return str;
		}
		return "ok";
	}
	
	/**
	 * Blocks the engine's thread, polling every 10 ms, until a command thread sets isResume or
	 * isStep.
	 */
	public void stopedExecution(String source, int line, String funcName, JSEngine eng, boolean isBreakPoint){
		if(handleEventWriter == null) return;
		currEngine = eng;
		currSouseName = source;
		currLine = line;
		currFuncName = funcName;
		// Both flags are reset before the suspended notice goes out, so a flag left over from an
		// earlier command cannot release this wait at once.
		isResume = false;
		isStep = false;
		if(handleEventWriter != null){
			if(isBreakPoint){
				handleEventWriter.println("suspended breakpoint " + line);
			}else{
				handleEventWriter.println("suspended step " + line);
			}
			handleEventWriter.flush();
		}
		while(!isResume && !isStep){
			try{
				Thread.sleep(10);
			}catch(Exception e){}
		}
		// Tells the event client whether a plain resume or a step released the engine.
		if(handleEventWriter != null){
			if(isResume){
				handleEventWriter.println("resumed client");
			}else if(isStep){
				handleEventWriter.println("resumed step");
			}
			handleEventWriter.flush();
		}
	}
	
	public void sendResume(){
		if(handleEventWriter != null){
			handleEventWriter.println("resumed client");
			handleEventWriter.flush();
		}
	}
	
	public class DpResponseThread extends Thread {
		Socket socket = null;
		public DpResponseThread(Socket socket){
			this.socket = socket;
		}
		/**
		 * After exit, the socket is closed, all breakpoints are dropped and isResume is set, which
		 * frees an engine waiting in stopedExecution.
		 */
		public void run(){
			try{
				responseWriter = new PrintWriter(socket.getOutputStream());
				responseReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				while(true){
					String str = responseReader.readLine();
					String ret = executeDebuggerCommand(str);
					if(ret.equals("exit")){
						socket.close();
						sourceInfoMap.clear();
						isResume = true;
						return;
					}
					responseWriter.println(ret);
					responseWriter.flush();
				}
			}catch(Exception e){
				System.err.println(e.getMessage());
			}
		}
	}
	
	public static DpDebugger getDefault(){
		if(debugger == null) debugger = new DpDebugger();
		return debugger;
	}
	public boolean isEnableDebug(){
		return isEnableDebug;
	}

}
