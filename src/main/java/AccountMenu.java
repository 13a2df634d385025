import java.util.Vector;

/**
 * A table of the accounts in the ACL list.  Selecting a row makes that
 * account the current card.
 */

final class AccountMenu extends TableForm
{
   final TableColumn [] loadRows()
   {
      // The source fields are set only on the first load, so later calls reuse the same ACL and
      // BAL list.
      if (sourceFields == null)
      {
         // use active account list as source for available accounts

         sourceFields = new Vector();
         sourceFields.addElement("ACL");
         sourceFields.addElement("BAL");
      }

      return super.loadRows();
   }

   public final Screen selectRow(int index)
   {
      ItemList2 accounts;
      Object item; 
      Screen target;

      accounts = (ItemList2)context.getValue("ACL");
      // A null entry leaves the current card unchanged and sends the user to the exit page.
      if ((item = accounts.get(index)) == null)
      {
         // no account at this row: go to the exit target

         target = context.findPage(exitTarget);
      }
      else
      {
         // make the selected account the current card

         context.setCard((TlvMap)item);
         target = context.findPage(nextTarget);
      }
      return target;
   }
}
