final class MenuAction extends Action {
    
    final boolean apply(MidletEngine engine, TlvMap reply) {
        TlvMap menu = ((TlvMap)reply.getObject("MENU"));
        byte[] packed = menu.toBytes();
        try {
           // The StepFlow is built first, so a menu it rejects is neither stored nor installed.
           // Any failure returns false and leaves target unchanged.
           StepFlow stepSet = new StepFlow(engine, menu);
           engine.licenseManager.writeStoreRecord("M", packed);
           engine.setScreenRegistry(stepSet);
           this.target = "MAIN";
           return true;
        } catch (Exception ex) {
               return false;
           }
    }
}
