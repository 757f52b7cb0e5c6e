/*
 * A URLClassLoader whose search path holds only the jars in one directory where every entry
 * outside META-INF is signed by a certificate from a given list. The constructor filters the jars
 * through findSignedJarUrls and isJarTrusted before the superclass sees any URL. Class requests go
 * to the system class loader first and only then to the accepted jars. With a null or empty
 * certificate list, loadClass refuses every name.
 */
package com.amazon.common;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

public class SignedJarClassLoader extends URLClassLoader {

	private List<X509Certificate> trustedCertificates;

	private final static Logger LOGGER = Logger.getLogger(SignedJarClassLoader.class.getName());

	public SignedJarClassLoader(final String path, final List<X509Certificate> trustedCertificates) {
		// The parent is the loader that loaded this class.
		super(findSignedJarUrls(path, trustedCertificates), SignedJarClassLoader.class.getClassLoader());
		this.trustedCertificates = trustedCertificates;
	}

	private static URL[] findSignedJarUrls(final String path, final List<X509Certificate> trustedCertificates) {
		List<URL> result = new ArrayList<URL>();
		File dir = new File(path);
		String[] jarFiles = dir.list();
		// dir.list() gives bare file names, which are opened and turned into file: URLs as
		// relative paths, so they resolve against the working directory.
		for (String jar : jarFiles) {
			if (jar.endsWith(".jar")) {
				JarFile file = null;
				try {
					file = new JarFile(jar);
					if (isJarTrusted(file, trustedCertificates)) {
						URL url = new URL("file:" + jar);
						LOGGER.info("Adding URL to class loader: " + url);
						result.add(url);
					}
				} catch (RuntimeException re) {
					throw re;
				} catch (Exception e) {
				}
			}
		}
		return result.toArray(new URL[0]);
	}

	@Override
	public Class<?> loadClass(String s) throws ClassNotFoundException {
		// Goes straight to findClass instead of the usual parent-first delegation of
		// ClassLoader.loadClass.
		if (trustedCertificates == null || trustedCertificates.isEmpty()) {
			throw new ClassNotFoundException();
		}
		return (findClass(s));
	}

	@Override
	public Class<?> findClass(final String className) throws ClassNotFoundException {
		try {
			// System classes take precedence, so a plugin jar can't replace a class that is
			// visible on the system class path.
			return findSystemClass(className);
		}
		// if className not found by system class loader, attempt to load from this
		// class loader, which is loading from the trusted plugin jars
		catch (final Exception e) {
			return super.findClass(className);
		}
	}

	/**
	 * JarFile reports an entry's certificates only after the entry's data has been read to the
	 * end. That is why the first pass drains every entry before the second pass checks signers.
	 * Reading also makes JarFile check the signed digests.
	 */
	static boolean isJarTrusted(final JarFile file, final List<X509Certificate> trustedCertSet) throws Exception {
		byte[] buffer = new byte[1024];
		int n;
		List<JarEntry> entries = new ArrayList<JarEntry>();
		// create a list of all jar entries
		Enumeration<JarEntry> i = file.entries();
		while (i.hasMoreElements()) {
			JarEntry entry = i.nextElement();
			// ignore directories, we're only interested in the jar contents
			if (entry.isDirectory())
				continue;
			entries.add(entry);
			InputStream is = file.getInputStream(entry);
			// read the jar stream into the ether
			while ((n = is.read(buffer, 0, buffer.length)) != -1)
				;
			is.close();
		}
		// check each element of the jar
		for (JarEntry entry : entries) {
			// ignore directories, we're only interested in the jar contents
			if (entry.isDirectory())
				continue;
			// Unsigned entries are allowed only under META-INF/, where the manifest and signature
			// files live. Any other unsigned entry rejects the whole jar.
			Certificate[] certs = entry.getCertificates();
			if (certs == null || certs.length == 0) {
				if (!entry.getName().startsWith("META-INF/")) {
					LOGGER.info("Rejecting plugin jar file " + file.getName() + ": contents not signed.");
					return false;
				}
				continue;
			}
			// An entry passes when any one of its signer certificates equals any trusted one;
			// Certificate.equals compares the encoded forms.
			boolean isValid = false;
			for (int j = 0; j < certs.length; j++) {
				for (X509Certificate certificate : trustedCertSet) {
					if (certs[j].equals(certificate)) {
						isValid = true;
					}
				}
			}
			if (!isValid) {
				LOGGER.info("Rejecting plugin jar file: contents not signed by a trusted certificate.");
				return false;
			}
		}
		// A jar with no file entries at all also counts as trusted.
		return true;
	}

}
