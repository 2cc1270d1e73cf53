package org.ixvefen.DebetApp.business;

import java.util.Date;

public class DpLockInfo {
    // Вазможные статусы состояния блокировки
    public static int STATE_FREE = 0;    // - Отсутствует (разблокировано)
    public static int STATE_LOCKED = 1;  // - Активно (заблокировано)

    private String classID = "";      // - ИД класса объекта
    private long objID = 0;        // - ИД объекта
    private Date lockTime = new Date();   // - Время, в которое пользователь захватил блокировку
    private String userName = "";     // - Имя пользователя, который захватил блокировку
    private String userHost = "";     // - Хост, в котором был заблокировн объект
    private long lockID = 0;       // - ИД блокировки
    private int lockState = 0;        // - Статус блокировки

    public DpLockInfo(long lockID, int lockState) {
        this.lockID = lockID;
        this.lockState = lockState;
    }

    //////////////////////////// Функции получения свойств ////////////////////////////
    // Функция возвращает ИД класса объекта
    public String getClassID()
    {
        return this.classID;
    }
    // Функция возвращает ИД объекта
    public long getObjectID()
    {
        return this.objID;
    }
    // Функция возвращает время, когда был захвачен объект
    public Date getLockTime()
    {
        return this.lockTime;
    }
    // Функция возвращает имя пользователя, который захватил блокировку
    public String getUserName()
    {
        return this.userName;
    }
    // Функция возвращает имя хоста
    public String getUserHost()
    {
        return this.userHost;
    }
    // Функция возвращает ИД блокировки
    public long getLockID()
    {
        return this.lockID;
    }
    // Функция возвращает статус блокировки
    public int getLockState()
    {
        return this.lockState;
    }

    //////////////////////////// Функции установки свойств ////////////////////////////
    // Фнкция устанавливает ИД класса объекта
    public void setClassID(String newClassID)
    {
        this.classID = newClassID;
    }
    // Функция устанавливает ИД объекта
    public void setObjectID(long newID)
    {
        this.objID = newID;
    }
    // Функция устанавливает время, когда был захвачен объект
    public void setLockTime(Date newTime)
    {
        this.lockTime = newTime;
    }
    // Функция устанавливает имя пользователя, который захватил блокировку
    public void setUserName(String newUser)
    {
        this.userName = newUser;
    }
    // Функция устанавливает имя хоста, в котором был заблокирован объект
    public void setUserHost(String newHost)
    {
        this.userHost = newHost;
    }

}
