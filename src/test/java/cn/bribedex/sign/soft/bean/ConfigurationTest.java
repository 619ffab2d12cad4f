/*
 * Checks two things about Configuration.load. It must route sign.pool keys on the classpath into
 * the pool config, and a key that matches no field must make the load fail.
 */
package cn.bribedex.sign.soft.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void poolKeysLandInPoolConfig() {
		SignConfig conf = Configuration.load();
		// The expected numbers must match the sign.properties on the test classpath, which gives
		// 18000, 4, 5000 and true.
		assertEquals(18000, conf.getPort());
		assertEquals(4, conf.getPool().getMaxTotal());
		assertEquals(5000, conf.getPool().getMaxWaitMillis());
		assertTrue(conf.getPool().getTestOnBorrow());
	}

	/**
	 * 在只能看到另一个 sign.properties 的类加载器里加载
	 */
	@Test
	public void unknownKeyFailsTheLoad() throws Exception {
		File dir = tmp.newFolder();
		Files.write(new File(dir, "sign.properties").toPath(), "sign.host=localhost\nsign.hots=localhost\n".getBytes());
		// The temporary folder comes first, so its sign.properties is the one found. The locations
		// of Configuration and commons-pool follow, so both classes can still be loaded.
		URL[] path = {dir.toURI().toURL(), Configuration.class.getProtectionDomain().getCodeSource().getLocation(),
				GenericObjectPoolConfig.class.getProtectionDomain().getCodeSource().getLocation()};
		// Using the platform loader as parent keeps the application classpath out of sight. That
		// hides the usual sign.properties and the Configuration class that is already loaded, so
		// load runs afresh on the file written above.
		try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
			InvocationTargetException e = assertThrows(InvocationTargetException.class,
					() -> loader.loadClass(Configuration.class.getName()).getMethod("load").invoke(null));
			// invoke wraps whatever load threw. The exception load threw in turn wraps the
			// NoSuchFieldException raised for the misspelt key sign.hots.
			assertTrue(e.getCause().getCause() instanceof NoSuchFieldException);
		}
	}
}
