/*
 * Keeps scheduled command tasks in a map keyed by ID and registers each with Quartz as a job plus
 * a cron trigger, both named by that ID in one group. On first use, getDefault builds the
 * instance, which sets the user's task directory, obtains the scheduler and loads the task
 * elements from scheduledTask.xml, scheduling each one as it is added. Tasks scheduled this way
 * fire only after start is called. When a job fires, DpScheduledTaskExecutor uses the job name to
 * fetch the task from this map.
 */
package com.ixvefen.TaskScheduler;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import org.ixvefen.DebetApp.DebetApp;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *  Master class that turns stored task descriptions into commands for execution
 *  and schedules them with Quartz
 */
public class DpTaskScheduler {

    /**
     * Every job and trigger created here uses this group, so IDs need to be unique only within it.
     */
    String GROUP_NAME = "dpcsheduledtask";
    Scheduler scheduler = null;
    /**
     * The key is also the Quartz job and trigger name, which lets the executor map a fired job
     * back to its task.
     */
    HashMap<String, DpScheduledTask> tasks = new HashMap<String, DpScheduledTask>();
    private final static String fileCurrentTask = "scheduledTask.xml";
    private String dirName = ""; 
    
    protected DpTaskScheduler(){
        init();
    }
    
    /*
     * Sets the task directory, creates the scheduler and loads the saved tasks
     */
    public void init(){
        // This must be set before loadTasks runs, because that method builds the file path from
        // it.
        dirName = DebetApp.getDefault().getUserDirectory() + "tasks/";
        try {
            scheduler = StdSchedulerFactory.getDefaultScheduler();
            // Tasks are loaded only when the scheduler was obtained, so if getDefaultScheduler
            // throws, the map stays empty.
            loadTasks();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    /**
     * 
     * @param ID ID of the task
     */
    public DpScheduledTask getTask(String ID){
        return tasks.get(ID);
    }
    
    protected void loadTasks(){
        String sFile = dirName + fileCurrentTask;
        Document doc = DebetApp.openXmlFile(sFile,false,"");
        // When the file is missing or cannot be read, no tasks are loaded.
        if (doc==null) return;
        NodeList nodes = 
            doc.getElementsByTagName("task");
        for (int i=0;i<nodes.getLength();i++){
            if (!(nodes.item(i) instanceof Element)) continue;
            Element xmlTask = (Element)nodes.item(i);
            // A task element without an ID gets a generated one.
            DpScheduledTask task = createTask(xmlTask, DebetApp.getDefault().getUserName());
            addTask(task);
        }
    }
    
    /**
     *  Scheduling new executable command
     *  
     * @param ID - ID of new task
     * @param cronString - String of planning (QUARTZ format) 
     */
    public void scheduleTask(String ID, String cronString){
        if (scheduler==null) return;
        // The job and the trigger share the ID, so rescheduleJob finds the existing trigger under
        // that same name.
        CronTrigger trigger = new CronTrigger(ID,GROUP_NAME,ID,GROUP_NAME);
        JobDetail jd = null;
        boolean isJobExists = false;
        try {
            // If the lookup fails, jd stays null and a new job detail is created.
            jd = scheduler.getJobDetail(ID,GROUP_NAME);
        } catch (SchedulerException e1) {
            e1.printStackTrace();
        }
        if (jd==null){
            jd = new JobDetail(ID,GROUP_NAME,DpScheduledTaskExecutor.class);
        } else {
            isJobExists = true;
        }
        try {
            // An invalid cron string throws ParseException here, so the job is neither scheduled
            // nor rescheduled.
            trigger.setCronExpression(cronString);
            if (isJobExists){
                scheduler.rescheduleJob(ID, GROUP_NAME, trigger);
            } else {
                scheduler.scheduleJob(jd, trigger);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 
     * @param ID ID for new task
     * @param task New task
     */
    public void addTask(String ID,DpScheduledTask task){
        // This replaces any earlier task with the same ID, and the entry stays in the map even if
        // scheduling fails.
        tasks.put(ID,task);
        if (scheduler!=null){
            scheduleTask(ID,task.getCronPattern());
        }
    }
    
    /**
     * 
     * @param task new task
     */
    public void addTask(DpScheduledTask task){
        addTask(task.getID(),task);
    }
    
    /**
     * 
     * @param xml task element
     * @param userName
     */
    public DpScheduledTask createTask(Element xml,String userName){
        DpScheduledTask task = new DpScheduledTask();
        task.setCommand(xml.getAttribute("command"));
        task.setType(xml.getAttribute("type"));
        task.setParam(xml.getAttribute("param"));
        task.setCronPattern(xml.getAttribute("cronPattern"));
        String ID = xml.getAttribute("ID");
        // DOM getAttribute returns an empty string for a missing attribute, which is why the empty
        // check matters.
        if (ID==null || ID.isEmpty()){
            ID = generateID(userName);
        }
        task.setID(ID);
        return task;
    }

    static int nTName = 0; 
    
    public String generateID(String userName){
        String ret;
        
        // The static counter keeps IDs made in the same millisecond apart; for example, user
        // "bob", counter 10 and time 255 give "DP_boba_ff".
        nTName++;
        long l = new Date().getTime();
        Long.toHexString(l);
        ret = "DP_"+DebetApp.getDefault().getUserName()+Integer.toHexString(nTName)+"_"+Long.toHexString(l);
        return ret;
    }

    
    /**
     *  Delete task by ID
     * @param ID
     */
    public void deleteTask(String ID){
        if (scheduler!=null){
            try {
                // Deleting a Quartz job also removes its triggers; the map entry is removed even
                // when this call fails.
                scheduler.deleteJob(ID, GROUP_NAME);
            } catch (SchedulerException e) {
                e.printStackTrace();
            }
        }
        tasks.remove(ID);
    }
    
    /**
     *  Starting Quartz
     */
    public boolean start(){
        if (scheduler==null) return false;
        try {
            // Jobs added before this call begin firing only from this point.
            scheduler.start();
            return true; 
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
        return false; 
    }

    /**
     *  Stoping Quartz
     */
    public boolean stop(){
        if (scheduler==null) return false;
        try {
            // A Quartz scheduler that has been shut down cannot be started again, so a later start
            // returns false.
            scheduler.shutdown();
            return true;
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static DpTaskScheduler singleton = null;
    
    public static DpTaskScheduler getDefault(){
        // The first call runs the constructor, which loads and schedules the saved tasks.
        if (singleton == null) singleton = new DpTaskScheduler();
        return singleton; 
    }
}
