/*
 * Runs as the Quartz job for every scheduled task: it looks up the task registered under the job's
 * name in DpTaskScheduler and, if one exists, hands its type, command and param to a new DpTask on
 * the SWT display thread.
 */
package com.ixvefen.TaskScheduler;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.widgets.Display;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DpScheduledTaskExecutor implements Job {

    public void execute(final JobExecutionContext jobContext)
            throws JobExecutionException    {
        
        String name = jobContext.getJobDetail().getName();
        final DpScheduledTask task = DpTaskScheduler.getDefault().getTask(name);
        if (task==null) return;
        // The work is posted asynchronously, so execute returns before the task runs, and the
        // DpTask is built on the UI thread.
        Display.getDefault().asyncExec(new Runnable(){
            public void run() {
                DpTask dpTask = new DpTask(DebetApp.getDefault());
                dpTask.setMenuMode(task.getParam());
                dpTask.runTask(
                        task.getType(), 
                        task.getCommand()
                        );
            }
        });
    }
}
