package com.ixvefen.TaskScheduler;

/**
 *  Stored description of a scheduled task: the command to run, its type and parameter,
 *  and the Quartz cron pattern that plans it
 */
public class DpScheduledTask {

    private String ID;
    private String command;
    private String type;
    private String param;
    private String cronPattern;

    public DpScheduledTask(){
    }

    public String getID(){ return ID; }
    public void setID(String ID){ this.ID = ID; }

    public String getCommand(){ return command; }
    public void setCommand(String command){ this.command = command; }

    public String getType(){ return type; }
    public void setType(String type){ this.type = type; }

    public String getParam(){ return param; }
    public void setParam(String param){ this.param = param; }

    public String getCronPattern(){ return cronPattern; }
    public void setCronPattern(String cronPattern){ this.cronPattern = cronPattern; }
}
