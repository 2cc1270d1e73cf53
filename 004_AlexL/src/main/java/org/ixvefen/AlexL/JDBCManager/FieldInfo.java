package org.ixvefen.AlexL.JDBCManager;

/**
 * Информация о поле
 */
public class FieldInfo
{

    /**
     * @param sname имя
     * @param stype тип
     * @param sdefaultset значение по умолчанию
     */
    public FieldInfo(String sname, String stype, String sdefaultset)
    {
        name = sname.toUpperCase();
        type = stype.toUpperCase();
        sdefault = sdefaultset.toUpperCase();
    }

    public FieldInfo()
    {

    }

    /**
     * имя поля
     */
    private String name = "";

    /**
     * тип
     */
    private String type = "";

    /**
     * значение по умолчанию
     */
    private String sdefault = "";

    /**
     * Тип dptype
     */
    private String dptype = "";

    /**
     * JDBC SQL Type
     */
    public int JSQLType;

    /**
     * Размер строкового поля
     */
    private int size = 0;

    /**
     * Установка имени
     */
    public void setName(String sname)
    {
        name = sname.toUpperCase();
    }

    /**
     * Установка типа
     */
    public void setType(String stype)
    {
        type = stype.toUpperCase();
    }

    /**
     * Установка значения по умолчпнию
     */
    public void setDefault(String sdefaultset)
    {
        sdefault = sdefaultset.toUpperCase();
    }

    /**
     * Установка dptype
     */
    public void setDpType(String dptp)
    {
        dptype = dptp;
    }

    /**
     * Доступ к имени
     */
    public String getName()
    {
        return name;
    }

    /**
     * Доступ к типу
     */
    public String getType()
    {
        return type;
    }

    /**
     * Доступ к значению
     */
    public String getDefault()
    {
        return sdefault;
    }

    /**
     * Доступ к значению dptype
     */
    public String getDpType()
    {
        return dptype;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public int getSize()
    {
        return size;
    }
}
