/**
 * Plain holder for two keys, a label and a salt.
 */
final class KeyBundle
{
    public byte[] macKey;
    public byte[] encKey;
    public String label;
    public byte[] salt;
}
