package org.ixvefen.AlexL.DpGrid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Группы полей GRID'а
 *
 */
public class FieldGroup {
    /**
     Текст на группе
     */
    String sText;
    /**
     * Индексы полей в группе
     */
    Vector<Integer> fieldInd = new Vector<Integer>();
    /**
     * Дочерние группы
     */
    ArrayList<FieldGroup> childGroups = new ArrayList<FieldGroup>();
    /**
     Родительский грид
     */
    DpGrid parent = null;
    /**
     Количество строк
     */
    int rowCount = 1;
    FieldGroup parentGroup = null;

    /**
     * Создание группы
     *
     * @param parent  родительский Грид
     * @param sText   текст группы
     */


    FieldGroup(DpGrid parent, String sText) {
        this.sText = sText;
        this.parent = parent;

    }

    /**
     * Добавление поля в группу
     *
     * @param nInd индекс поля в группе
     */

    public void addField(int nInd) {
        fieldInd.add(new Integer(nInd));
        ((DpGridColInfo) parent.getColumns().get(nInd)).setGroup(this);
    }

    /**
     * Добавить группу в группу
     *
     * @param fg дочерняя группа
     */
    public void addGroup(FieldGroup fg) {
        if (!childGroups.contains(fg)) {
            childGroups.add(fg);
            fg.setGroup(this);
        }
    }

    /**
     * Получить индекс первого поля в группе
     * берется первое попавшееся
     *
     * @return индекс
     */

    public int getFirstField() {
        int nFirst = 9999;
        if (fieldInd.size() > 0)
            nFirst = ((Integer) fieldInd.get(0)).intValue();
        for (FieldGroup fg : childGroups) {
            nFirst = Math.min(nFirst, fg.getFirstField());
         }

        return nFirst;

    }

    /**
     * Обновить связи на дочерние поля и группы
     */
    public void refreshChild() {

        // просмотр дочерних групп
        for (FieldGroup fg : childGroups) {
            fg.setGroup(this);
        }
        // ищем поля
        for (Integer ind : fieldInd) {
            ((DpGridColInfo) parent.getColumns().get(ind)).setGroup(this);
        }
    }

    /**
     * Задать родительскую группу
     *
     * @param fg Родительская группа
     */
    public void setGroup(FieldGroup fg) {
        parentGroup = fg;
    }

    /**
     * Получить родительскую групп
     */

    public FieldGroup getGroup() {
        return parentGroup;

    }

    /**
     Удалить дочернюю группу
     */

    public void removeGroup(FieldGroup fg) {
        if (childGroups.contains(fg))
            childGroups.remove(fg);
    }

    /**
     *  Получить дочернии группы
     */
   public List<FieldGroup> getGroups(){
    return Collections.unmodifiableList(childGroups);
} 
  
    /**
     * Проверка поля
     *
     * @param nInd Индекс поля
     * @return true, если поле с indексом nInd существует в группе
     */
    public boolean isExistFld(int nInd) {
        for (int n = 0; n < fieldInd.size(); n++) {
            if ((fieldInd.elementAt(n)).intValue() == nInd)
                return true;
        }
        return false;

    }

    /**
     * Количество строк в группе
     */

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Задать количество строк в группе
     */
    public void setRowCount(int newRowCount) {
        this.rowCount = newRowCount;

    }

    /**
     * Получить массив индексов дочерних полей
     */
    public Vector<Integer> getFieldInd() {
        return fieldInd;

    }
    /**
     * Получить массив индексов всех дочерних полей,
     * включая поля дочерних групп
     *
     * @return Vector со всеми полями
     */
    public Vector<Integer> getFullFieldInd() {
        Vector<Integer> retFields = new Vector<Integer>();
        //  набираем рекурсивно все поля
        for (FieldGroup fg : childGroups) {
            retFields.addAll(fg.getFullFieldInd());
        }

        // добавляем свои поля любого ранга
        retFields.addAll(fieldInd);

        return retFields;

    }

    /**
     * Получить текст группы, как заголовок (caption)
     */

    public String getText() {
        return this.sText;
    }

    /**
     * Задать текст группы
     */

    public void setText(String text) {
        sText = text;
    }

    /**
     Задать заголовок
     */

    public void setCaption(String sCaption) {
        setText(sCaption);
    }

    /**
     * @return Количество строк, с учетом дочерних групп
     */

    public int getFullRowCount() {
        int retCount = getRowCount();
        int tmpCount = 0;
        for (FieldGroup fg : childGroups) {
            tmpCount = Math.max(tmpCount, fg.getFullRowCount());
        }

        return retCount + tmpCount;
    }
}
