/**
 * Installs the account list from the ACL entry, using its first item as the current card, and
 * balances when BAL is present.
 */
final class AclLoader extends Action
{
    final boolean apply(
            final MidletEngine engine,
            TlvMap tlvData )
    {
        // Retrieve the ACL from TLV data
        ItemList2 accountList = ( ItemList2 )tlvData.getObject( "ACL" );
        ItemList2.encodeItems( ( accountList.items ) ).toByteArray();
        engine.setAccountList( accountList );
        // Throws if ACL is missing; an empty list gives a null card.
        engine.setCard( ( TlvMap )accountList.get( 0 ) );

        // Check if the Balances are included in the TLV data
        if( tlvData.table.get( "BAL" ) != null )
            engine.setBalances(
                ( ItemList2 )tlvData.getObject( "BAL" ) );

        return true;
    }
}
