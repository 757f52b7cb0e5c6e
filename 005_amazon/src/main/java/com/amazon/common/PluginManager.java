/*
 * Finds plugins through ServiceLoader, using a SignedJarClassLoader over the jars in the working
 * directory and one embedded X.509 certificate as the only trusted signer. The constructor builds
 * that loader, and initializePlugins must run before the lists or getPluginHandle return anything.
 * Each plugin found is initialized with the caller's load arguments and a single map shared by all
 * plugins. It is then added to the menu-bar or view list and registered under its concrete class,
 * so plugins can reach each other through getPluginHandle.
 */
package com.amazon.common;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * PluginManager class 
 */
public class PluginManager implements IPluginManager {
	
	private List<IViewPlugin> viewPlugins;
	
	private List<IMenuBarPlugin> menuBarPlugins;
	
	/**
	 * Keyed by each plugin's exact runtime class. A later plugin of the same class replaces the
	 * earlier one, and a lookup by superclass or interface finds nothing.
	 */
	private Map<Class<? extends Plugin>, Plugin> pluginHandles;
	
	private Logger logger = Logger.getLogger(PluginManager.class.getName());
	
	private ClassLoader classLoader;
	
	/**
	 * PEM text parsed in the constructor into the certificate the class loader checks jar signers
	 * against.
	 */
	private static String CERTIFICATE_PEM = 
		"-----BEGIN CERTIFICATE-----\n" +
		"MIIFWDCCBECgAwIBAgIQYB6ebaNojuU1+qHaUX7HnDANBgkqhkiG9w0BAQUFADCB\n" +
		"tDELMAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMR8wHQYDVQQL\n" +
		"ExZWZXJpU2lnbiBUcnVzdCBOZXR3b3JrMTswOQYDVQQLEzJUZXJtcyBvZiB1c2Ug\n" +
		"YXQgaHR0cHM6Ly93d3cudmVyaXNpZ24uY29tL3JwYSAoYykxMDEuMCwGA1UEAxMl\n" +
		"VmVyaVNpZ24gQ2xhc3MgMyBDb2RlIFNpZ25pbmcgMjAxMCBDQTAeFw0xMTA4MTIw\n" +
		"MDAwMDBaFw0xMzA4MTEyMzU5NTlaMIGbMQswCQYDVQQGEwJVUzETMBEGA1UECBMK\n" +
		"V2FzaGluZ3RvbjEQMA4GA1UEBxMHU2VhdHRsZTEYMBYGA1UEChQPQW1hem9uLmNv\n" +
		"bSBJbmMuMTEwLwYDVQQLEyhEaWdpdGFsIElEIENsYXNzIDMgLSBKYXZhIE9iamVj\n" +
		"dCBTaWduaW5nMRgwFgYDVQQDFA9BbWF6b24uY29tIEluYy4wggEiMA0GCSqGSIb3\n" +
		"DQEBAQUAA4IBDwAwggEKAoIBAQDFNXlOTWnfM7De7UYZvGb/cT+ZetDWJ5d9T/u4\n" +
		"kIntJGAUp2QOFZqy1tza3gL9+HC1iF7Y9Ir/OkeD4b4q9Sz05Dq1xHeD0AxFjaCP\n" +
		"tl2cz/KDFP7z+/ng3fMO9hA1fXzy0fEUJKGX/bDKHb4kM89iwbfOiAzXh7A7B+XI\n" +
		"7xn36tT28FPQPZvbeiZzsAVUJe/N5NBq4SOcMTeqE2mtb4BZIgxmt8BLd8/PqooB\n" +
		"sbxsIkuOUppACpptOo9QAdssGW8Wv7uVlehQegocZ61gbZinquSoOrj92WmnwFVG\n" +
		"WS+6e3YBV28R3GgZ3t9URkytlA7Lk89rau9IU555k4R51cWjAgMBAAGjggF7MIIB\n" +
		"dzAJBgNVHRMEAjAAMA4GA1UdDwEB/wQEAwIHgDBABgNVHR8EOTA3MDWgM6Axhi9o\n" +
		"dHRwOi8vY3NjMy0yMDEwLWNybC52ZXJpc2lnbi5jb20vQ1NDMy0yMDEwLmNybDBE\n" +
		"BgNVHSAEPTA7MDkGC2CGSAGG+EUBBxcDMCowKAYIKwYBBQUHAgEWHGh0dHBzOi8v\n" +
		"d3d3LnZlcmlzaWduLmNvbS9ycGEwEwYDVR0lBAwwCgYIKwYBBQUHAwMwcQYIKwYB\n" +
		"BQUHAQEEZTBjMCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC52ZXJpc2lnbi5jb20w\n" +
		"OwYIKwYBBQUHMAKGL2h0dHA6Ly9jc2MzLTIwMTAtYWlhLnZlcmlzaWduLmNvbS9D\n" +
		"U0MzLTIwMTAuY2VyMB8GA1UdIwQYMBaAFM+Zqep7JvRLyY6P1/AFJu/j0qedMBEG\n" +
		"CWCGSAGG+EIBAQQEAwIEEDAWBgorBgEEAYI3AgEbBAgwBgEBAAEB/zANBgkqhkiG\n" +
		"9w0BAQUFAAOCAQEA7+Gri+44+8xCb4z3aw58uc7+UJ7UVfbOaCq81m0VxqG7BB1g\n" +
		"FtgsWYdjqgD48YpODRDNBW8e5e8JTwR6ocFqVwU3eTXtkQo+pobx+NgVd7XMh1Fz\n" +
		"FN6Tz/2zR8XYoeKYpXZ6s5okUDDbL856xZ7yQ6fcDJibFPWnLW6thPCZtXgx3ta9\n" +
		"HrruSeiGlbf1eJtJq0ZnRGE1RcJn1N1emaa66FnnoWfLFF7W6BawHEzYn7BJC7Vg\n" +
		"4Np7UJJU9ca06xkonokd6fkJTiLhY0PJC7OYz3dv7bEUkTxJTosNc8dr0leGf4CX\n" +
		"wfKW5yl6Et7ERK80QdyyBY+7JJ0YY0CfepqDcA==\n" +
		"-----END CERTIFICATE-----";
	
	/**
	 * The same map instance is passed to every plugin, so plugins can share data through it.
	 */
	private Map<String, Object> pluginSharedInfo = new HashMap<String, Object>();

	public PluginManager () {
		// Vectors are synchronized lists; the getters return them directly.
		viewPlugins = new Vector<IViewPlugin>();
		menuBarPlugins = new Vector<IMenuBarPlugin>();
		pluginHandles = new HashMap<Class<? extends Plugin>, Plugin>();
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate certificate = 
				(X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(CERTIFICATE_PEM.getBytes()));
			List<X509Certificate> trustedCertificates = Arrays.asList(certificate);
			// "./" is resolved against the working directory.
			classLoader = new SignedJarClassLoader("./", trustedCertificates);
		} catch (Exception e) {
		    // If the certificate can't be parsed, the loader gets no trusted certificates, and its
		    // loadClass then refuses every class name.
		    classLoader = new SignedJarClassLoader("./", null);
		}
	}

	/*
	 * Load all plugins
	 */
	public void initializePlugins(IPluginLoadArgs args) {
		try {
			// Menu-bar plugins load before view plugins. The per-plugin catch in the loaders takes
			// only Exception, so a ServiceConfigurationError (an Error) from hasNext or next ends
			// up here.
			loadMenuBarPlugins(args);
			loadViewPlugins(args);
		} catch (ServiceConfigurationError err) {
			// Clearing both lists means one bad provider disables every plugin, including any that
			// had already loaded.
			this.menuBarPlugins.clear();
			this.viewPlugins.clear();
			logger.log(Level.WARNING, "Unable to load plugins, disabling all plugins", err);
		}
	}

	/*
	 * get view plugins
	 */
	public List<IViewPlugin> getViewPlugins() {
		// Returns the live list, not a copy, so changes made by callers affect the manager.
		return viewPlugins;
	}

	/*
	 * get menu bar plugins
	 */
	public List<IMenuBarPlugin> getMenuBarPlugins() {
		return menuBarPlugins;
	}

	/*
	 * get plugin handle
	 */
	public <T extends Plugin> T getPluginHandle(Class<T> pluginClass) {
		// Returns null when no plugin of exactly that class was loaded; casting null doesn't
		// throw.
		return pluginClass.cast(pluginHandles.get(pluginClass));
	}

	/*
	 * load menu bar plugins
	 */
	private void loadMenuBarPlugins(IPluginLoadArgs args) {
		// Provider names come from META-INF/services entries that classLoader can see.
		ServiceLoader<IMenuBarPlugin> loader = ServiceLoader.load(IMenuBarPlugin.class, classLoader);
		Iterator<IMenuBarPlugin> plugins = loader.iterator();

		while (plugins.hasNext()) {
			try {
				IMenuBarPlugin plugin = plugins.next();
				// initialize runs before the plugin is listed or registered, so an exception there
				// leaves the plugin out entirely.
				plugin.initialize(args, pluginSharedInfo);
				menuBarPlugins.add(plugin);
				pluginHandles.put(plugin.getClass(), plugin);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Plugin failed to load: " + e.getMessage(), e);
			}
		}
	}
	
	/*
	 * load view plugins
	 */
	private void loadViewPlugins(IPluginLoadArgs args) {
		ServiceLoader<IViewPlugin> loader = ServiceLoader.load(IViewPlugin.class, classLoader);
		Iterator<IViewPlugin> plugins = loader.iterator();

		while (plugins.hasNext()) {
			try {
				IViewPlugin plugin = plugins.next();
				plugin.initialize(args, pluginSharedInfo);
				viewPlugins.add(plugin);
				pluginHandles.put(plugin.getClass(), plugin);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Plugin failed to load: " + e.getMessage(), e);
			}
		}
	}

}
