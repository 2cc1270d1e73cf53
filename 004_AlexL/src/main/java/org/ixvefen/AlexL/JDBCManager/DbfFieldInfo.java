/*
 * Turns a DBF field descriptor into a FieldInfo with an upper-cased name and a Java type name. For
 * numeric fields it also records the digit counts before and after the point.
 */
package org.ixvefen.AlexL.JDBCManager;

import org.ixvefen.dpdbf.DBFField;

class DbfFieldInfo extends FieldInfo
{
  private int iceli = 0;
  private int idrobi = 0;

  DbfFieldInfo( String name,DBFField field )
   {
     byte type = field.getDataType();

     name = name.toUpperCase();
     
     this.setName( name );
     

     switch ( type )
     {
       case 'L':
         this.setType( "Boolean" );
         break;
         
       case 'D':
         this.setType( "Date" );

         break;

       case 'C':
         this.setType( "String" );
         break;
         
       case 'F':
         this.setType( "Double" );
         this.idrobi = field.getDecimalCount();
         // Integer digits are the length minus the decimals minus one for the point, e.g. length
         // 10 with 2 decimals gives 7.
         this.iceli = field.getFieldLength()-this.idrobi-1; 
         break;
         
       case 'N':
         this.setType( "Double" );
         this.idrobi = field.getDecimalCount();
         this.iceli = field.getFieldLength()-this.idrobi-1; 
         break;
         
       case 'M':
         this.setType( "Object" );
         break;
         
       // Any unrecognised type code is treated as String.
       default:
         this.setType( "String" );
     }

   }

  /**
   * Stays 0 for every type except 'F' and 'N'.
   */
  public int getCeli()
  {
    return this.iceli;
  }

  public int getDecimal()
  {
      return this.idrobi;
  }

}
