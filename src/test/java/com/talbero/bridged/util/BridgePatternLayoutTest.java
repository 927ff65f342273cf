/*
 * Packs BridgePatternLayout alone into a jar whose manifest carries a title, versions and build
 * attributes. It then loads the class through an isolated class loader and checks that getHeader
 * starts with a banner built from those attributes and mentions heap utilization.
 */
package com.talbero.bridged.util;

import static org.junit.Assert.assertTrue;

import com.talbero.framework.util.CarinaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.PatternLayout;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 19: the log header is the version banner of the manifest of the jar that holds the layout. */
public class BridgePatternLayoutTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void headerStartsWithTheVersionBannerOfTheJar() throws Exception {
    Manifest manifest = new Manifest();
    Attributes main = manifest.getMainAttributes();
    main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    main.put(Attributes.Name.IMPLEMENTATION_TITLE, "Bridge 2.0");
    main.put(Attributes.Name.IMPLEMENTATION_VERSION, "r2");
    main.put(Attributes.Name.SPECIFICATION_VERSION, "2.0");
    main.putValue("Build-Number", "42");
    main.putValue("Build-By", "builder");
    main.putValue("Build-Date", "01/02/2026 03:04:05");
    // The layout class alone in a jar with that manifest, as the pom packs it.
    File jar = _tmp.newFile("bridged.jar");
    // Resource path of the class file from its binary name, e.g.
    // com/talbero/bridged/util/BridgePatternLayout.class.
    String entry = BridgePatternLayout.class.getName().replace('.', '/') + ".class";
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
         InputStream in = BridgePatternLayout.class.getClassLoader().getResourceAsStream(entry)) {
      out.putNextEntry(new JarEntry(entry));
      IOUtils.copy(in, out);
    }
    // A null parent leaves only the bootstrap loader above, so the layout is defined from the new
    // jar and not the test classpath. The CarinaUtils and log4j locations are added so its
    // dependencies resolve.
    URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL(), location(CarinaUtils.class),
        location(PatternLayout.class)}, null);
    // log4j of that loader configures itself through the context loader
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(loader);
    String header;
    try {
      // Reflection is needed because this class differs from the test's own BridgePatternLayout; a
      // cast would throw ClassCastException.
      Object layout = loader.loadClass(BridgePatternLayout.class.getName()).newInstance();
      header = (String) layout.getClass().getMethod("getHeader").invoke(layout);
    } finally {
      // Restored in finally so later tests run with the original context loader even when loading
      // fails.
      Thread.currentThread().setContextClassLoader(context);
    }
    // Expected mapping: the title uppercased gives BRIDGE 2.0, Version is Specification-Version,
    // Revision is Implementation-Version r2, plus Build-Number, Build-By and Build-Date.
    assertTrue(header, header.startsWith("BRIDGE 2.0 Version: 2.0 TC Build Number: 42 By: builder"
        + " Date: 01/02/2026 03:04:05 Revision: r2") && header.contains("Heap utilization"));
  }

  /**
   * The jar or directory a class was loaded from, used to put that library on the isolated
   * loader's path.
   */
  private static URL location(Class<?> inClass) {
    return inClass.getProtectionDomain().getCodeSource().getLocation();
  }
}
