/*
 * Quartz job that looks up an alarm by its job name and, when the alarm's action is DISPLAY,
 * raises an application alert from the SWT UI thread.
 */
package com.ixvefen.events.reminder;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.swt.widgets.Display;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DpAlarmEvent implements Job{

	public DpAlarmEvent(){
	}

	/* (non-Javadoc)
	 * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
	 */
	public void execute(JobExecutionContext jobContext ) throws JobExecutionException {
		String name = jobContext.getJobDetail().getName();
		if( name == null ){
			return;
		}
		// The job name doubles as the alarm ID, so the job and the alarm must be registered under
		// the same string.
		Alarm alarm = DpEventsReminderManager.getDefault().getAlarmByID(name);
		if( alarm == null ){
			return;
		}
		try{
			handleAlarm(alarm);
		}catch(Exception e){
			;
		}
	}

	/**
	 * Shows the alarm text (or the event summary when the alarm has no description)
	 * on the UI thread.
	 * @param alarm
	 */
	protected void handleAlarm(Alarm alarm) {
		if( !alarm.getAction().equals("DISPLAY") ){
			return;
		}
		String msg = alarm.getDescription();
		if( msg == null || msg.isEmpty() || msg.trim().isEmpty() ){
			msg = alarm.getEvent().getSummury();
		}
		final String ret = msg;
		// asyncExec queues the alert and returns at once rather than blocking the Quartz worker
		// thread.
		Display.getDefault().asyncExec( new Runnable(){
			@Override
			public void run() {
				DebetApp.getDefault().alert(ret);
			}
		});
		
	}

	
	
}
