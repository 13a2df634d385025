/*
 * Opens classpath resources through the class of a lazily created instance and reads the
 * microedition.platform property. getDeviceType returns BLACKBERRY when that property contains
 * "blackberry" in any case, and J2ME otherwise, including when the property is absent.
 */
import java.io.InputStream;

final class ResourceLoader {
	private static Object instance = null;

	static InputStream getResource(final String resourcePath) {
		if (ResourceLoader.instance == null) {
			ResourceLoader.instance = new ResourceLoader();
		}
		return ResourceLoader.instance.getClass().getResourceAsStream(resourcePath);
	}

	static String getPlatform() {
		return System.getProperty("microedition.platform");
	}

	public static String getDeviceType() {
		String name;
		if ((name = System.getProperty("microedition.platform")) != null
				&& name.toLowerCase().indexOf("blackberry") >= 0) {
			return "BLACKBERRY";
		}
		return "J2ME";
	}
}
