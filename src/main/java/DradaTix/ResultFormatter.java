/*
 * The formatters run in order. The first starts either from an item (mode 0) or from an item
 * reference id (mode 1), and each later one reformats the text from the one before. With no
 * formatters the result is the empty string, and with any other mode the first result stays empty.
 */
package DradaTix;

import java.util.Vector;

/**
 * Runs a chain of formatters. The first one formats an item or an item reference, each following one formats the result of the one before.
 */
class ResultFormatter{
 int mode = 0;
 ItemExpression prefixItem;
 ItemExpression itemRef;
 Vector formatters = new Vector();

public String format(ReportServerBean rsb, ScriptNode epr) throws FunctionException{
  String result = "";
  for (int i=0;i<formatters.size();i++){
    ItemFormatter formatter = (ItemFormatter)formatters.elementAt(i);
    if(i==0){
      String prefix = prefixItem==null?null:prefixItem.evaluate(rsb);
      if(mode==0){
        int type = 2;
        boolean isInner = false;
        XmlItem item;
        if(itemRef==null){
          isInner = true;
          item = rsb.getCurrentItem();
          // A prefix that starts with '@' switches to the reserved "_feeds" item and type 4, and
          // the '@' is removed before formatting; e.g. the prefix "@x" passes "x".
          if (prefix!=null && prefix.length()>0 && prefix.charAt(0)=='@'){
            type = 4;
            item = rsb.getReservedItem("_feeds");
          }
        }else {
          // An item name that starts with "_" marks the item as inner.
          if(itemRef.evaluate(rsb).startsWith("_")){
            isInner=true;
          }
          item = rsb.getItem(itemRef.evaluate(rsb));
          if(item==null)
            throw new ScriptNodeException("rsb:format","Item "+itemRef.evaluate(rsb)+" specified in the formatter, does not exist.",epr);
        }
        if(type==4)
          result = formatter.formatItem(rsb,item,isInner,prefix.substring(1),type);
        else
          result = formatter.formatItem(rsb,item,isInner,prefix,type);

      }else if(mode==1){
        String id = null;
        if(itemRef!=null)
          id = itemRef.evaluate(rsb);
        result = formatter.formatReference(rsb,id,prefix);
      }
    }else{
      result = formatter.formatText(rsb,result);
    }
  }
  return result;
}

}
