package org.ixvefen.AlexL.JDBCManager;

import java.util.ArrayList;

/**
 * Маппер БД
 *
 */
public interface IDBMapper {
    
    public static class Table {
        /**
         * Имя таблицы (не синоним)
         */
        public String name = "";
        /**
         * Поле-идентификатор таблицы (в случае одного)
         */
        public String idfld = "";
        /**
         * Поле-ссылка "родитель"
         */
        public String reffld = ""; 
    }
    public static class Field {
        /**
         * Имя таблицы с синонимом
         */
        public String table;
        /**
         * Имя поля
         */
        public String name;
        /**
         * Имя переменной, в которой
         * может лежать содержимое поля
         */
        public String varName;
    }
    /**
     * Строки таблиц конструкции
     */
    public static class ConstrRow {
        /**
         * Поля, с информацией о таблице, к которой относятся
         */
        public ArrayList<Field> fields = new ArrayList<Field>();
        /**
         * Флаг того, что для строки не генерируется ID
         */
        public boolean noGenID = false;
        /**
         * Флаг того, что строку нельзя
         * удалить
         */
        public boolean noDel = false;
        
        /**
         * Имя таблицы из контейнера CONSTR
         */
        public String tableName = "";
    }

    /**
     * Выдает названия таблиц структуры
     */
    public ArrayList<IDBMapper.Table> getTables();
    /**
     * Поля таблиц структуры
     */
    public ArrayList<IDBMapper.Field> getFields();
    /**
     * Дает список таблиц для удаления
     * строк
     */
    public ArrayList<IDBMapper.Table> getRowsTables();
    /**
     * Возвращает список мест вставки
     * id
     */
    public ArrayList<IDBMapper.ConstrRow> getConstrRows();
    
}
