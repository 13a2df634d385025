import java.util.Enumeration;

/**
 * An action that loads the menu stored under AMENU.  The "$" entry sets the
 * title, the "$V" entry holds values that are copied into the context, and
 * every other entry that is an item list becomes a step stored in the
 * context under its key.
 */

final class MenuLoader extends Action
{
   /**
    * Loads the menu; returns false if loading fails.
    */

   final boolean apply(MidletEngine context, TlvMap source)
   {
      TlvMap amenu, vmap;
      Object entry;
      Enumeration keys, vkeys;
      String key, vkey; 
      int i;

      // A missing AMENU fails inside the try below, so apply returns false.
      amenu = (TlvMap)source.getObject("AMENU");
      try
      {
         // step through the action menu and load the pages described

         keys = amenu.table.keys();
         i = 0;
         while (keys.hasMoreElements())
         {
            key = (String)keys.nextElement();
            // Keys starting with '$' never become steps. Only "$" and "$V" are used, and other '$'
            // keys are skipped. An empty key throws here and makes apply return false.
            if (key.charAt(0) == '$')
            {
               if (key.length() == 1)
                  title = amenu.getString(key);                      // $

               else if (key.equals("$V") &&                           // $V 
                  (entry = amenu.getObject("$V")) != null &&
                  entry instanceof TlvMap)
               {
                  vmap = (TlvMap)entry;
                  vkeys = vmap.table.keys();
                  while (vkeys.hasMoreElements())
                  {
                     vkey = (String)vkeys.nextElement();
                     context.setValue(vkey, 
                        vmap.getObject(vkey));
                  }
               }
               continue;
            }
            if ((entry = amenu.getObject(key)) instanceof 
               ItemList2)
            {
               context.setValue(key, 
                  StepFlow.createStep(context, (ItemList2)entry));
            }
            // Counts every non-'$' entry, including ones that are not item lists.
            i++;

            // garbage collect every 50 entries to prevent running out
            // of memory

            if (i % 50 == 0)
               System.gc();
         }
         return true;
      }
      catch (Exception ex)
      {
         // Values and steps set before the failure stay in the context.
         return false;
      }
   }
}
