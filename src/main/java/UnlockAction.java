// Attempt to unlock a document
final class UnlockAction extends Action {
	final boolean apply(MidletEngine ctx, TlvMap args) {
		byte[] cek = args.getBytes("EMK");
		byte[] ivc = args.getBytes("ABC");
		String fail = args.getString("URL");
		if (cek == null || ivc == null) {
			// Syntax error
			return false;
		} 
		LicenseManager docs = ctx.licenseManager;
		// Otherwise attempt to unlock with the given key information
		if (docs.update(cek, ivc, fail)) {
			// PIN unlocked
			String extra = ctx.getString("PIN");
			if (extra != null) {
				ctx.openPinSession(extra);
				ctx.removeValue("PIN");
			}
		} 
		// Return with success
		return true;
	}
}
