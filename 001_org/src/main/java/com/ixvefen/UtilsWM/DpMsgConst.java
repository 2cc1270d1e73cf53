package com.ixvefen.UtilsWM;

/**
 *  Tesaurus   - constant for information exchanging between clients and server
 *    
 *  Different items of messages sending in attributes of objects    
 * 
 */
public class DpMsgConst {

    /** SYSTEM PARAMS****/
    
    /*Start message*/
    public static final String MASK = "debet+";
    
    /*Positive answer of the server (i.e. for check the work of server)*/
    public static final String SERVER = "0";
    
    /*Positive answer of the client*/
    public static final String CLIENT = "1";
    
    /*Positive result of AED operation*/
    public static final String YES = "yes";
  
    /*Negative answer to actual answer<br/>othersise - an error code*/
    public static final String ERROR = "no";

    /*Code of client's mode<br/>otherwise - ID for restriction client listing*/
    public static final String SEND_ALL = "all";    
    
    /*Code of client's mode<br/>otherwise - ID for restriction client listing*/
    public static final String SEND_ME = "me";
    
    
    /** Codes of messages from server**/

    /**
     * The server has started work
     */
    public static final String SERVER_START = "000";

    /**
     * The server has ended work
     */
    public static final String SERVER_STOP = "001";

    /**
     * The server goes on rest
     */
    public static final String SERVER_SLEEP = "002";
    
    /**
     * The setting of server has changed
     */
    public static final String SERVER_CHANGE_SETTING = "003";

    /**
     * No access to the server
     */
    public static final String SERVER_NO_ACCESS = "004";
    
    /**
     * The client already is registered on the server
     */
    public static final String SERVER_ALLREADY_ENTER = "005";
    
    /**
     * The server actualizes tasks's mentor
     */
    public static final String SERVER_MENTION_TASK = "006";
    
    /**
     * The server updated information about users
     */
    public static final String SERVER_UPDATE_USER = "007";
    
    /**
     * The server updated information about tasks
     */
    public static final String SERVER_UPDATE_TASK = "008";
    
    /**
     * The server updated information about messages
     */
    public static final String SERVER_UPDATE_MSG = "009";

    /**
     * The server has ordered update of list of users
     */
    public static final String SERVER_REFRESH_USER = "010";

    /**
     *  Server command for closing client app.
     */
    public static final String SERVER_COMMAND_CLOSE = "050";
    
    /** Codes of messages from client**/
    
    /**
     * The client have begun work
     */
    public static final String CLIENT_CONNECT = "500";
    
    /**
     * The client have ended work
     */
    public static final String CLIENT_DISCONNECT = "501";
    
    /**
     * The client stops the task
     */
    public static final String CLIENT_STOP_TASK = "502";

    /**
     * The client has opened registration window
     */
    public static final String CLIENT_OPEN_REGISTRATION = "503";

    /**
     * The client made registration
     */
    public static final String CLIENT_REGISTRATION = "504";

    
    /**
     * The client goes to admin menu
     */
    public static final String CLIENT_REFRESH_ADMINISTRATION = "505";

    /**
     * Query for find clients at their Full name
     */
    public static final String CLIENT_FIND_FIO = "506";

    /**
     * Query for find clients
     */
    public static final String CLIENT_LIST_ID_FIO = "507";
    
    /**
     * Query add/edit/delete Client
     */
    public static final String CLIENT_AED_USER = "508";

    /**
     * Query for find task
     */
    public static final String CLIENT_FIND_TASK = "509";

    /**
     * Query add/edit/delete Task
     */
    public static final String CLIENT_UPDATE_TASK = "510";

    /**
     * Query for obtaining list Login/FIO
     */
    public static final String CLIENT_LIST_LOGIN_FIO = "511";
    
    /**
     * The client has read message
     */
    public static final String CLIENT_READ_MSG = "512";

    /**
     * The client search messages
     */
    public static final String CLIENT_FIND_MSG = "513";

    /**
     * The client send message
     */
    public static final String CLIENT_SEND_MSG = "550";

    /**
     * The client put task
     */
    public static final String CLIENT_SEND_NEW_TASK = "551";
    
    /**
     * The client is BUSY
     */
    public static final String CLIENT_STATE_BUSY = "600";
    
    /**
     * The client is FREE
     */
    public static final String CLIENT_STATE_FREE = "601";

    /**
     * The client is in SIMPLE state
     */
    public static final String CLIENT_STATE_SIMPLE = "602";
    
    /**************************************************************************/     
    
    /*** Attributes of exchange data between server and clients****/
    
    /*Database name*/
    public static final String ATR_DATABASENAME = "databasename";
    
    /*Port of SmartServer*/
    public static final String ATR_SS_PORT = "ssport";

    /*Port of DataGotoServer*/
    public static final String ATR_DGS_PORT = "dgsport";
    
    /* Host at server*/
    public static final String ATR_SERVER_HOST = "serverhost";
    
    /* Client's LogIn User*/
    public static final String ATR_CLIENT_LOGIN  = "login";
    
    /* Client's Old LogIn User*/
    public static final String ATR_CLIENT_OLDLOGIN  = "oldlogin";
    
    /* Client's PassWord*/
    public static final String ATR_CLIENT_PASSWORD  = "password";

    /* Client's DB ID*/
    public static final String ATR_CLIENT_ID  = "id";

    /* Client's IP address*/
    public static final String ATR_CLIENT_HOST = "clienthost";
    
    /* Client's host name*/
    public static final String ATR_CLIENT_HOST_NAME = "clienthostname";

    /*Sending client Port*/
    public static final String ATR_CLIENT_PORT = "clientport";
    
    /*CLient's Full name*/
    public static final String ATR_CLIENT_FULL_NAME = "fullname";
    
    /*Client's access*/
    public static final String ATR_ACCESS = "access";
    
    /*Results of Log In*/
    public static final String ATR_RESULT = "result";
    
    /* Action of operation*/
    public static final String ATR_ACTION = "action";

    /* Marker of begining first work*/
    public static final String ATR_BEGIN_WORK = "startwork";
    
    /* Comment*/
    public static final String ATR_COMMENT = "comment";
    
    /* Server's error code*/
    public static final String ATR_SERVER_ERROR = "serverror";
    
    /*Registration event (user/client...)*/
    public static final String ATR_REG_EVENT = "regevent";
    
    /*Registration reason*/
    public static final String ATR_REG_REASON = "regreason";

    /*Task type */
    public static final String ATR_TASK_TYPE = "tasktype";

    /*Task text */
    public static final String ATR_TASK_TEXT = "tasktext";

    /*Task importance */
    public static final String ATR_TASK_IMPOT = "taskimpotance";

    /*Task begin */
    public static final String ATR_TASK_BEG = "taskbeg";

    /*Task end */
    public static final String ATR_TASK_END = "taskend";

    /*Task working time*/
    public static final String ATR_TASK_WORK_TIME = "taskwtime";

    /*Task initiator*/
    public static final String ATR_TASK_FROM = "taskfrom";

    /*Task  name*/
    public static final String ATR_TASK_NAME = "taskname";

    /*Task  comment*/
    public static final String ATR_TASK_COMM = "taskcomm";

    /*Date of mentoring of the task */
    public static final String ATR_TASK_MENT_DATE = "taskmentdate";

    /*Date of last date of mentoring of the task  or Last change mentoring of the task*/
    public static final String ATR_TASK_MENT_LAST = "taskmentlast";

    /* Period or Period mentoring of the task*/
    public static final String ATR_TASK_MENT_PERIOD = "taskmentper";
 
    /*Status the task */
    public static final String ATR_TASK_STATUS = "taskstatus";
 
}
