/**
 * Screen subclass whose text is the inherited nextTarget value.
 */
class BoundedText extends Screen
{
    public BoundedText( int type )
    {
        super( type );
    }

    public String getText()
    {
        return nextTarget;
    }
}
