/*
 * Orders integer row keys of a parent object's child rows by a comma-separated list of fields read
 * from each row, and breaks ties with the keys themselves. compare looks up both rows through the
 * parent with rowClassId, then reads each sort field with getVar. It compares the first field
 * where the rows differ, and compare2val handles values of mixed types. Arguments that are not
 * Integer, or keys with no matching row, compare as equal.
 */
package org.ixvefen.DebetApp.business;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

/**
 * Класс используется для сравнения двух дочерних объектов DpObject по их номерам
 */
public class DpObjectComparator implements Comparator {

	/**
	 * Comma-separated variable names. split does not trim, so a space after a comma becomes part
	 * of the next field name.
	 */
	String sortOrder = "ID";
	DpObject parent;
	
	/**
	 * Class ID passed to parent.getChild to resolve each key into a row object.
	 */
	String rowClassId = "ROW";
	
    public DpObjectComparator(String order, DpObject parent, String rowID) {
    	sortOrder = order;
    	this.parent = parent;
    	rowClassId = rowID;
    }

    @Override
    public int compare(Object o1, Object o2) {
    	
    	// Any non-Integer argument makes the pair equal, so those elements keep no defined order.
    	if(!((o1 instanceof Integer) && (o2 instanceof Integer))){
    		return 0;
    	}
    	
    	int ret = 0;
    	
    	DpObject dpObj1 = parent.getChild(rowClassId, (Integer)o1);
    	DpObject dpObj2 = parent.getChild(rowClassId, (Integer)o2);

    	// When either key has no child row, the method falls through to the final return 0.
    	if(!(dpObj1 == null || dpObj2 == null)){
	    	// For example "DATE,SUM" gives two fields. SUM is only consulted when the DATE values
	    	// compare equal.
	    	String[] sortFields = sortOrder.split(",");
	    	
	    	for(int i = 0; i < sortFields.length; i++){
	    		String sortFld = sortFields[i];
    		Object obj1 = dpObj1.getVar(sortFld);
    		Object obj2 = dpObj2.getVar(sortFld);
	
    		if(obj1 == null && obj2 == null){
    			continue;
    		}
    		// A missing value sorts before a present one. Two missing values skip to the next
    		// field.
    		if(obj1 == null){
    			return -1;
    		}
    		if(obj2 == null){
    			return 1;
    		}

    		ret = compare2val(obj1, obj2);
    		
    		if(ret != 0){
    			return ret;
    		}
    	}
    	
    	// Equal on every field, the keys decide: keys 3 and 7 give a negative result, so the order
    	// is total for rows that exist.
    	if(ret == 0){
    		ret = ((Integer)o1).compareTo((Integer)o2);
    	}
    	
    	return ret;
    	
    	}
    	
    	return 0;

    }
    
    /**
     * Dispatches on obj1's runtime type. Numbers of different classes are compared as double
     * values, so Integer 5 against Double 5.0 gives 0.
     */
    private int compare2val(Object obj1, Object obj2){
    	
    	    	
   	if(obj1 instanceof String){
		if(obj1 == null){ obj1 = new String("");}
		// A String compared with a Number sorts after it.
		if(obj2 instanceof Number) return 1;
		return ((String)obj1).compareTo((String)obj2);
   	}
   	if(obj1 instanceof Boolean){
   		if(obj1 == null){ obj1 = new Boolean(false);}
   		return ((Boolean)obj1).compareTo((Boolean)obj2);
   	}
   	if(obj1 instanceof Double){
  		if(obj2 instanceof Integer){
   			if(obj1 == null){ obj1 = new Integer(0);}
   			return Double.compare((Double)obj1, ((Integer)obj2).doubleValue());
  		}
  		if(obj2 instanceof Double){
   			if(obj1 == null){ obj1 = new Double(0);}
   			return ((Double)obj1).compareTo((Double)obj2);
  		}
  		// A Double compared with anything that is neither Double nor Integer sorts first.
  		return -1;
   	}
   	if(obj1 instanceof BigDecimal){
  		if(obj2 instanceof Integer){
   			if(obj1 == null){ obj1 = new Integer(0);}
   			return Double.compare(((BigDecimal)obj1).doubleValue(), ((Integer)obj2).doubleValue());
  		}
  		if(obj2 instanceof Double){
   			if(obj1 == null){ obj1 = new Double(0);}
   			return Double.compare(((BigDecimal)obj1).doubleValue(), (Double)obj2 );
  		}
  		if(obj2 instanceof BigDecimal){
   			if(obj1 == null){ obj1 = new Double(0);}
   			return Double.compare(((BigDecimal)obj1).doubleValue(), ((BigDecimal)obj2).doubleValue() );
  		}
  		return -1;
   	}
   	if(obj1 instanceof Integer){
   		if(obj2 instanceof Integer){
   			if(obj1 == null){ obj1 = new Integer(0);}
   			return ((Integer)obj1).compareTo((Integer)obj2);
   		}
   		if(obj1 == null){ obj1 = new Double(0);}
   		if(obj2 instanceof Number){
   			return Double.compare(((Integer)obj1).doubleValue(), ((Number)obj2).doubleValue());
   		}
   		return -1;
   	}
   	if(obj1 instanceof Date){
	    if(obj1 == null){
	    	obj1 = new Date();
	    }
	    // Dates are compared by their millisecond value.
	    long l1 = ((Date)obj1).getTime();
	    long l2 = ((Date)obj2).getTime();
	    if(l1 == l2){
	    	return 0;
	    }else if(l1 < l2){
	    	return -1;
	    }else{
	    	return 1;
	    }
   	}
   	// A type not handled above always sorts before the other value.
   	return -1;

    }
}
