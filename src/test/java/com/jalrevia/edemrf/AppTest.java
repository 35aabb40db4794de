/*
 * Runs under Robolectric's simulated Android runtime and checks that the packaged app resolves its
 * own declarations: manifest attributes, every generated resource id, strings, images, the network
 * security config and two themes. Each test reads only the shared app and res fields and asserts
 * on what the resource system returns, so the tests need no call order.
 */
package com.jalrevia.edemrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Resources res = app.getResources();

  /**
   * Wraps the public fields in an ArrayList because the list from Arrays.asList is fixed-size, and
   * imagesOpen appends mipmap fields to the drawable list.
   */
  private static List<Field> fields(Class<?> type) {
    return new ArrayList<>(Arrays.asList(type.getFields()));
  }

  @Test
  public void startsFromItsManifest() {
    ApplicationInfo info = app.getApplicationInfo();
    assertEquals("com.jalrevia.edemrf", app.getPackageName());
    assertEquals(R.string.app_name, info.labelRes);
    assertEquals(R.mipmap.ic_launcher, info.icon);
    assertEquals(R.mipmap.ic_launcher_round, info.roundIconRes);
    assertEquals(R.style.AppTheme, info.theme);
    assertEquals(R.xml.network_security_config, info.networkSecurityConfigRes);
    // Resolving the label through the package manager confirms labelRes really yields the app_name
    // text, not just the matching id.
    assertEquals(res.getString(R.string.app_name), info.loadLabel(app.getPackageManager()).toString());
  }

  @Test
  public void everyIdNamesItsResourceBothWays() throws IllegalAccessException {
    int count = 0;
    for (Class<?> type : R.class.getDeclaredClasses()) {
      for (Field field : type.getFields()) {
        // Style fields use underscores where style names use dots, so Theme_FullScreenDialog is
        // looked up as Theme.FullScreenDialog.
        String name = type.getSimpleName().equals("style") ? field.getName().replace('_', '.') : field.getName();
        String full = "com.jalrevia.edemrf:" + type.getSimpleName() + "/" + name;
        // Together with the next assertion this checks both directions: id to full name and name
        // back to the same id.
        assertEquals(full, res.getResourceName(field.getInt(null)));
        assertEquals(full, field.getInt(null), res.getIdentifier(name, type.getSimpleName(), app.getPackageName()));
        count++;
      }
    }
    // Pins the total field count across all R classes, so adding or removing any resource fails
    // here until the number is updated.
    assertEquals(406, count);
  }

  @Test
  public void valuesResolve() throws IllegalAccessException {
    for (Field field : fields(R.string.class)) assertFalse(field.getName(), res.getString(field.getInt(null)).isEmpty());
    assertEquals(8081, res.getInteger(R.integer.react_native_dev_server_port));
  }

  @Test
  public void imagesOpen() throws IllegalAccessException {
    List<Field> images = fields(R.drawable.class);
    images.addAll(fields(R.mipmap.class));
    // A null drawable for any drawable or mipmap id fails, with the field name as the message.
    for (Field field : images) assertNotNull(field.getName(), res.getDrawable(field.getInt(null), app.getTheme()));
  }

  @Test
  public void networkConfigTrustsSystemAndBundledCertificate() throws Exception {
    try (InputStream in = res.openRawResource(R.raw.russian_trusted_root_ca)) {
      // The bundled certificate must parse as X.509; try-with-resources closes the raw stream.
      X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
      assertNotNull(certificate.getSubjectX500Principal());
    }
    List<String> sources = new ArrayList<>();
    XmlResourceParser parser = res.getXml(R.xml.network_security_config);
    while (parser.next() != XmlResourceParser.END_DOCUMENT) {
      if (parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equals("certificates")) {
        // The lookup returns the default 0 when src is plain text, so "system" is read as a
        // literal while @raw/russian_trusted_root_ca becomes its full resource name.
        int raw = parser.getAttributeResourceValue(null, "src", 0);
        sources.add(raw != 0 ? res.getResourceName(raw) : parser.getAttributeValue(null, "src"));
      }
    }
    // List equality also fixes order: the system source must appear before the bundled
    // certificate.
    assertEquals(List.of("system", "com.jalrevia.edemrf:raw/russian_trusted_root_ca"), sources);
  }

  @Test
  public void themesApply() {
    int[] attrs = {android.R.attr.windowIsFloating, android.R.attr.windowNoTitle, android.R.attr.isLightTheme};
    Resources.Theme theme = res.newTheme();
    theme.applyStyle(R.style.AppTheme, true);
    TypedArray appTheme = theme.obtainStyledAttributes(attrs);
    // The defaults are the opposite of the expected values, so an attribute the theme leaves unset
    // fails the check.
    assertFalse(appTheme.getBoolean(0, true));
    assertTrue(appTheme.getBoolean(1, false));
    assertTrue(appTheme.getBoolean(2, false));

    Resources.Theme dialog = res.newTheme();
    dialog.applyStyle(R.style.Theme_FullScreenDialog, true);
    // Indexes into fullScreen follow this array's order: 0 is windowIsFloating, 1 is
    // windowCloseOnTouchOutside.
    TypedArray fullScreen = dialog.obtainStyledAttributes(new int[] {android.R.attr.windowIsFloating, android.R.attr.windowCloseOnTouchOutside});
    assertFalse(fullScreen.getBoolean(0, true));
    assertTrue(fullScreen.getBoolean(1, false));
  }
}
