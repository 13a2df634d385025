// Attempt to unlock a document
final class UnlockAction extends Action {
	final boolean apply(MidletEngine ctx, TlvMap args) {
		byte[] emkKey = args.getBytes("EMK");
		byte[] abcKey = args.getBytes("ABC");
		String url = args.getString("URL");
		// EMK and ABC must both be present; URL may be missing. A failed update still returns
		// true.
		if (emkKey == null || abcKey == null) {
			// Syntax error
			return false;
		} 
		LicenseManager docs = ctx.licenseManager;
		// Otherwise attempt to unlock with the given key information
		if (docs.update(emkKey, abcKey, url)) {
			// PIN unlocked
			String pin = ctx.getString("PIN");
			// A stored PIN is applied only after a successful update and is then removed.
			if (pin != null) {
				ctx.openPinSession(pin);
				ctx.removeValue("PIN");
			}
		} 
		// Return with success
		return true;
	}
}
