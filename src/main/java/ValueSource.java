/*
 * Sets context values from whichever source was supplied: acceptsArgument records a name and
 * expression, acceptsObject records a list or map, and evaluate applies the first of these present
 * in that order, returning false when none was given.
 */
import java.util.Enumeration;

/**
 * A condition that copies values into the engine context from one of the
 * following sources:
 * <ol>
 *  <li>name:expression
 *  <li>ItemList2 (alternating names and values; string values are expanded)
 *  <li>TlvMap (set of name/value pairs)
 * </ol>
 */

final class ValueSource extends Condition
{
   private String name;
   private String text;
   private ItemList2 table;
   private TlvMap props;

   final boolean acceptsObject(Object item)
   {
      if (item instanceof ItemList2)
         table = (ItemList2)item;
      else if (item instanceof TlvMap)
         props = (TlvMap)item;
      else
         return false;
      return true;
   }

   final boolean acceptsArgument(String arg)
   {
      int p;

      // The split is at the first colon, so "A:b:c" gives the name A and the expression b:c; an
      // argument with no colon is rejected.
      if ((p = arg.indexOf(':')) >= 0)
      {
         name = StringUtil.normalize(arg.substring(0, p));
         text = arg.substring(p+1);
         return true;
      }
      return false;
   }

   final boolean evaluate(MidletEngine context)
   {
      if (name != null)
      {
         context.setValue(name, context.resolveRef(text));
         return true;
      }
      if (table != null)
      {
         int i, lim;
         String key;
         Object value;

         // lim is size minus one, so a trailing name without a value is skipped; with size 5, the
         // pairs (0,1) and (2,3) are copied and index 4 is ignored.
         for (i = 0, lim = table.size() - 1 ; i < lim ; i += 2)
         {
            key = table.getString(i);
            value = table.get(i + 1);
            if (value instanceof String)
               context.setValue(key, context.expand((String)value));
            else
               context.setValue(key, value);
         }
         return true;
      }
      if (props != null)
      {
         Enumeration keys;
         String key;

         // Map values are stored as they are, without the expansion applied to list strings.
         keys = props.table.keys();
         while (keys.hasMoreElements())
         {
            key = (String)keys.nextElement();
            context.setValue(key, props.getObject(key));
         }
         return true;
      }
      return false;
   }
}
