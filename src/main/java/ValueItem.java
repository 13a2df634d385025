/**
 * Plain data holder with public fields and no checks.
 */
public final class ValueItem {
    public String text;
    public int start;
    public int length;
    

    public String label;

    
}
