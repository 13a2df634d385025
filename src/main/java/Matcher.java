/**
 * Trida: Kontrola podminky.
 * <br>
 * Hodnoty, ze kterych podminka rozhoduje, se ziskavaji z MidletEngine
 * (ws.getString(id)).
 */
interface Matcher {
    /**
     * Returns true when the condition holds for the values currently stored in the workspace.
     */
    boolean matches(MidletEngine ws);
}
