/**
 * Trida: Kontrola podminky.
 * <br>
 * Hodnoty, ze kterych podminka rozhoduje, se ziskavaji z Workspace
 * (ws.getString(id)).
 */
interface Condition {
    /**
     * Returns true when the condition holds for the values currently stored in the workspace.
     */
    boolean matches(Workspace ws);
}
