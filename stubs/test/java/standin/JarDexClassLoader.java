// The host's part under Robolectric: DexClassLoader cannot define classes on a JVM, so this one
// loads the classes of the given jar, with the given parent, as Android would load its dex.
package standin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "dalvik.system.DexClassLoader", isInAndroidSdk = false)
public class JarDexClassLoader {
	private URLClassLoader jar;

	@Implementation
	protected void __constructor__(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent)
			throws MalformedURLException {
		jar = new URLClassLoader(new URL[] { new File(dexPath).toURI().toURL() }, parent);
	}

	@Implementation
	protected Class<?> loadClass(String name) throws ClassNotFoundException {
		return jar.loadClass(name);
	}
}
