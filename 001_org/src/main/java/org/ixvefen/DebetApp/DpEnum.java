/*
 * Holds a list of value/text pairs loaded from an XML enumeration file and offers lookups by
 * index, value or default flag. loadFromFile reads the root element's type and text attributes,
 * converts each enabled item's value attribute with DpAPI.str2Obj and appends an Item through the
 * addItem overloads, so items keep document order. getEvalExp turns the list into a chained
 * conditional expression that maps a field value to its text.
 */
package org.ixvefen.DebetApp;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Список перечисления
 */
public class DpEnum {
    
    /**
     * Items in insertion order; duplicate values are allowed and value lookups return the first
     * match.
     */
    ArrayList<Item> items = new ArrayList<DpEnum.Item>();
    String ID = "";
    String text = "";
    String dataType = "";
 
    public DpEnum(String ID) {
        this.ID = ID;
    }
    
    /**
     * Подгружаем перечисление из файла
     * @param fileName - имя файла
     */
    public void loadFromFile(String fileName) {
        Document doc = DebetApp.openXmlFile(fileName, false, "");
        if(doc == null) return;
        
        Element xmlEnum = doc.getDocumentElement();
        if(xmlEnum == null) return;
        NodeList items = xmlEnum.getElementsByTagName("item");
        
        dataType = xmlEnum.getAttribute("type");
        text = xmlEnum.getAttribute("text");
        // An empty type attribute falls back to text, which also makes getEvalExp quote the
        // values.
        if(dataType == null || dataType.equals("")) dataType = "text";
        
        for(int i=0; i < items.getLength(); i++) {
            if(items.item(i) instanceof Element){
                Element xmlItem = (Element) items.item(i);
                String sEnable = xmlItem.getAttribute("enable");
                // Only the exact text false drops an item; any other or absent enable value keeps
                // it.
                if(sEnable != null && sEnable.equals("false"))
                    continue;
                
                String sValue = xmlItem.getAttribute("value");
                if(sValue != null) {
                    
                    // Re-read for each item, with the already defaulted dataType used when the
                    // attribute is empty.
                    String type = xmlEnum.getAttribute("type");
                    if(type == null || type.equals("")) {
                        type = dataType;
                    }
                    
                    String sText = xmlItem.getTextContent().trim();
                    Object obj = DpAPI.str2Obj(sValue, type);
                    
                    // Преобразуем в int, если это возможно
                    if (obj instanceof Double) {
                      Double dbl = (Double)obj;
                      // Whole numbers become Integer: 3.0 rounds to 3, which equals 3.0, so 3 is
                      // stored; 2.5 rounds to 3, differs, and stays a Double.
                      if( Math.round(dbl) == (dbl) ) {
                        obj = (Integer)((Double)obj).intValue();
                      }
                    }
                    
                    String sDefault = xmlItem.getAttribute("default");
                    boolean isDefault = false;
                    // Only the exact text true marks a default; several items may be marked, and
                    // getDefaultItem returns the first of them.
                    if(sDefault != null && sDefault.equals("true")) {
                        isDefault = true;
                    }
                    
                    addItem(obj, sText, isDefault);
                }
            }
        }
    }
    
    /**
     * добавляем элемент
     * @param item
     */
    public void addItem(Item item) {
        items.add(item);
    }
        
    /**
     * добавлям элемент
     * @param value - значение
     * @param text - описание
     */
    public void addItem(Object value, String text) {
        addItem(value, text, false);
    }
    
    /**
     * добавлям элемент
     * @param value - значение
     * @param text - описание
     * @param isDefault - элемент по умолчанию
     */
    public void addItem(Object value, String text, boolean isDefault) {
        // Item is an inner class, so it is created through this instance.
        Item item = this.new Item(value, text, isDefault);
        addItem(item);
    }
    
    /**
     * Получить все элементы
     * @return
     */
    public Item[] getItems() {
        // Returns a new array, so changes to it do not alter the list.
        return items.toArray(new Item[items.size()]);
    }
    
    /**
     * Получить элемент по индексу
     * @param idx
     * @return
     */
    public Item getItemByIndex(int idx) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
        return items.get(idx);
    }
    
    /**
     * Получить первый попавшийся элемент по умолчанию
     * @return
     */
    public Item getDefaultItem() {
        for(Item item : items) {
            if(item.isDefault) return item;
        }
        
        return null;
    }
    
    /**
     * ищем перечисление по значению
     * @param obj
     * @return
     */
    public Item getItemByValue(Object obj) {
        for(int i=0; i<items.size(); i++) {
            Item item = items.get(i);
            // Matching uses equals on the stored value, so types must agree: an item loaded as
            // Integer 3 is not found by Double 3.0.
            if(item.value.equals(obj)) return item;
        }
        
        return null;
    }
    
    /**
     * Получить количество элементов
     * @return
     */
    public int size() {
        return items.size();
    }
    
    /**
     * Получить тип данных
     * @return
     */
    public String getType() {
        return dataType;
    }
    
    /**
     * Получить описание
     * @return
     */
    public String getText() {
        return DebetApp.UR(text);
    }
    
    /**
     * Формируем выражение для составления фильтра по интервалам
     * @param sVar - ключ поля в БД, например: [$K23.KD_PAY]
     * @return
     */
    public String getEvalExp(String sVar) {
        String sExpr = "";        
        try {
            // A null sVar throws here and is caught below, giving the same empty result as an
            // empty sVar.
            if(sVar.equals("")) return sExpr;
            
            // Строим далее выражение по перечислению
                for(int i=0; i < items.size(); i++) {

                    Item item = items.get(i);
                    if(item != null) {
                        Object val = item.value;
                        String txt = item.text;

                        if(val!=null && !val.toString().equals("")) {
                            // Text enums quote each value so the comparison is between strings, as
                            // in [$K23.KD_PAY]=='A'.
                            if(dataType.equals("") || dataType.equals("text"))
                                val = "'" + val + "'";

                            // Items whose value is null or empty are skipped; each other item adds
                            // one branch that yields its text passed through DebetApp.UR.
                            sExpr = sExpr + sVar + "==" + val + "? '" + DebetApp.UR(txt) + "' : ";
                        }
                    }
                }

            // The trailing empty string closes the last branch: values 1 and 2 with texts A and B
            // give [$K23.KD_PAY]==1? 'A' : [$K23.KD_PAY]==2? 'B' :  ''; an enum with no usable
            // items yields an empty string.
            if(!sExpr.equals("")) sExpr += " ''";

        } catch (Exception e) {
            System.err.println("DpEnum.getEvalExp: " + e.getMessage());
            return "";
        }
        
        return sExpr;
    }
    
    /**
     * One enum entry: value is the converted value, text the description, and isDefault marks the
     * entry getDefaultItem looks for.
     */
    public class Item {
        public Object value = null;
        public String text = "";
        
        public boolean isDefault = false;
        
        public Item(Object value, String text) {
            this.value = value;
            this.text = text;
        }
        
        public Item(Object value, String text, boolean isDefault) {
            this.value = value;
            this.text = text;
            this.isDefault = isDefault;
        }
    }        
}
