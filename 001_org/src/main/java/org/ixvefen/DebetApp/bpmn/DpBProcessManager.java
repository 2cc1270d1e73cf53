/*
 * Polls the database for active business-process stages whose executor matches the current user,
 * and offers to run them. run() starts a background loop that calls checkProcess() on the SWT
 * display thread every time milliseconds, unless pause is set. checkProcess() queries the stages,
 * drops ids recorded as skipped in skippedProcess and asks the user in a yes/no box. Yes passes
 * the list to runProcesses, which shows each process in an alert and executes it through a script
 * evaluated in the shared DpTask. No marks every listed id as skipped, so it is not offered again
 * until skipProcess(id, false) clears it.
 */
package org.ixvefen.DebetApp.bpmn;

import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
import org.ixvefen.AlexL.dbtoolkit.DpSQLToolkit;
import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.ixvefen.DebetApp.Messages;
import org.ixvefen.utils.DpUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

public class DpBProcessManager {
	
	/**
	 * Maps a process id to whether it is suppressed; an id that is absent or mapped to false is
	 * offered again on the next check.
	 */
	HashMap<Integer,Boolean>skippedProcess = new HashMap<Integer, Boolean>();
	
	/**
	 * Script context built once in the constructor and reused for every process run, so the
	 * included definitions stay available to each eval.
	 */
	DpTask task = null;
	
	/**
	 * Polling interval in milliseconds passed to Thread.sleep; 60000 is one minute.
	 */
	int time = 60000;
	/**
	 * Set while runProcesses works through a batch, so the polling loop skips checkProcess during
	 * that time.
	 */
	boolean pause = false;
	
	public DpBProcessManager() {
		task = new DpTask(DebetApp.getDefault());			
		// runProcess constructs DpBProcess inside this task, so these includes must be loaded
		// before any eval.
		task.include("sys/main.js");	
		task.include("Objects/DpBProcess.js");
	}

	public void checkProcess()
	{
		// Returns without querying when not connected, when the database version compares below
		// 11.6.8, when there is no SQL toolkit, or when testSQL rejects the built query; each case
		// just waits for the next poll.
		DebetApp app = DebetApp.getDefault();
		if(!app.isConnected())
			return;

		if(DpUtils.compareVersion(app.getDBManager().getDBVersion(), "11.6.8"  ) <0)
			return;
			
		
		DpSQLToolkit sqlToolkit = app.getDBManager().getSqlToolkit();
		if(sqlToolkit==null)
			return;
		
		// Upper-casing both the executor column and the user name makes the match
		// case-insensitive; sqlTrue and sqlTo render the boolean literal and the quoted name for
		// the connected database.
		String sql = "select distinct fwid, fclass, frem from ^bpm_ekz p left join ^bpm_stages st on p.fwid = st.fid_bpm  where fis_active = "+sqlToolkit.sqlTrue() + " and "+sqlToolkit.sqlUpper("fexecutor")+" = "+app.getDBManager().sqlTo(app.getUserName().toUpperCase());
		if(!app.getDBManager().testSQL(sql))
			return;
			
		DpXTable tbl = app.OpenTable("m", sql);
		Vector<DpBProcessInfo> newProcesses = new  Vector<DpBProcessInfo>();		
		while(!tbl.isEOF())
		{
			Integer id = (Integer) tbl.getValue("fwid");
			Boolean isSkipped = skippedProcess.get(id);
			// A null entry means the id was never skipped; false means it was re-enabled through
			// skipProcess(id, false).
			if(isSkipped==null || !isSkipped.booleanValue())
			{
				DpBProcessInfo bpi = new DpBProcessInfo();								
				bpi.id = id;
				bpi.className = (String) tbl.getValue("FCLASS");
				bpi.rem = (String) tbl.getValue("FREM");
				newProcesses.add(bpi);							
			}
			tbl.moveNext();	
		}
		tbl.close();
		
		// Nothing is shown when no row matched or every matching process is already skipped.
		if(newProcesses.size()>0)
		{
			String txt = DebetApp.UR(Messages.getString("DpBProcessManager.MSG"));			
			// The label is followed by the count, for example 3 when three processes remain.
			String txt2 = DebetApp.UR(Messages.getString("DpBProcessManager.KOL"))+newProcesses.size();
			String txt3 = DebetApp.UR(Messages.getString("DpBProcessManager.EXECUTE"));
			
			MessageBox msg = new MessageBox(app.getMainShell(), SWT.YES|SWT.NO|SWT.ICON_INFORMATION);
			msg.setText(Messages.getString("DebetApp.PRODUCTNAME"));
			msg.setMessage(txt + "\n" + txt2  + "\n" + txt3);
			if(msg.open() == SWT.YES)
			{
				runProcesses(newProcesses);										
			}
			else		
			{
				skipProcesses(newProcesses);								
			}
		}		
	}

	private void runProcesses(Vector<DpBProcessInfo> newProcesses) {
		// Raised for the whole batch so the polling loop does not start another check while these
		// processes run.
		pause = true;
		for(DpBProcessInfo pi: newProcesses)
		{
			runProcess(pi);							
		}				
		pause = false;
	}
	
	public void run()
	{
		// The loop has no exit condition and ignores an interrupted sleep, so polling lasts for
		// the life of the application; each call to run() starts another loop.
		Thread thread = new Thread()
		{
			public void run()
			{
				while(true)
				{					
					if(!pause)
					{
						// syncExec runs checkProcess on the display thread, which the dialog and
						// table access need, and blocks this thread until it returns.
						Display.getDefault().syncExec(new Runnable(){
	
							@Override
							public void run() {
								checkProcess();
								
							}});
					}
					
					try{
						// The sleep happens even while paused, so a paused loop looks at the flag
						// again only after a full interval.
						Thread.sleep(time);
					}
					catch(Exception e)
					{
						
					}
					
				}
			}			
		};
		thread.start();
	}

	/**
	 * Shows the stored remark in an alert titled with the class name. It then builds a script that
	 * creates a DpBProcess for the class and the current user, loads it by id and executes it.
	 */
	private void runProcess(DpBProcessInfo process) {
		
		String title = DebetApp.UR(Messages.getString("DpBProcessManager.BP")) + " ("+process.className+")";
		DebetApp.getDefault().alert(process.rem, title, SWT.OK);

		// Class and user names pass through jsString because they sit inside single-quoted
		// literals; the id is an int and is written as it is.
		String scriptStr =
			"var oProcess = new DpBProcess('"+jsString(process.className)+"','"+jsString(DebetApp.getDefault().getUserName())+"');\n"+
			" oProcess.load("+process.id+");\n"+
			" oProcess.execute();";
		task.eval(scriptStr);
	}

	/**
	 * Escapes backslash, both quote characters, CR and LF with a backslash. Other characters below
	 * 0x20, and U+2028 and U+2029, become a backslash-u escape with four lower-case hex digits; a
	 * tab, 0x09, becomes backslash u 0009. A null value becomes the text null through
	 * String.valueOf. Example: O'Neil becomes O\'Neil.
	 */
	private static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}


	private void skipProcesses(Vector<DpBProcessInfo> newProcesses) {
		for(DpBProcessInfo pi: newProcesses)
		{			
			skippedProcess.put(pi.id, true);
		}		
	}
	
	/**
	 * Passing false re-enables an id, so the next check offers it again.
	 */
	public void skipProcess(int id, boolean isSkip)
	{
		skippedProcess.put(id, isSkip);
	}

	public void skipProcess(int id)
	{
		skipProcess(id,true);
	}
	
	/**
	 * Holds one query row: the id defaults to -1 and the strings to empty. checkProcess uses the
	 * no-argument constructor and assigns the fields directly.
	 */
	class DpBProcessInfo
	{
		public DpBProcessInfo()
		{
			
		}
		public DpBProcessInfo(int id, String className, String rem)
		{
			this.id = id;
			this.className = className;
			this.rem = rem;
		}
		public int id = -1;
		public String className = "";
		public String rem = "";
	}
	

}
