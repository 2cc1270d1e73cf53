/*
 * Holds a named running subtotal: a label plus a double sum that starts at zero unless a value is
 * given, grows through add(), and can be overwritten with setSumm().
 */
package org.ixvefen.AlexL.DpGrid;

public class SummObject {
private String sRealName="";
private double dSumm=0.0d;
/**
 * Класс подсумм
 */

public SummObject() {
    sRealName="";
    dSumm=0.0d;
    }

public SummObject(String sName, double dSumma) {
    sRealName=sName;
    dSumm=dSumma;
    }
    
public void setName ( String sName) {
    sRealName=sName;
    }

public void setSumm(double dSumma) {dSumm=dSumma;}
    
public void add(double darg) {dSumm+=darg;}
    
public String getName (){
    return sRealName;
    }

public double getSumm() {return dSumm;}
   	
@Override
public String toString(){
     // The name "A" with sum 2.5 prints as "A :  2.5", with two spaces after the colon.
     return sRealName+" :  "+String.valueOf(dSumm);   
      }

}
