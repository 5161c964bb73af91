package smx.tracker.appskeystone.utility;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads a resource bundle without throwing: a missing bundle gives an
 * object that holds none.
 */
public class SafeResourceBundle {

  // ==========================================
  // Instance Fields
  // ==========================================

  private ResourceBundle bundle = null;

  private SafeResourceBundle(ResourceBundle bundle) {
    this.bundle = bundle;
  }

  public static SafeResourceBundle getBundle(String baseName, Locale locale) {
    try {
      return new SafeResourceBundle(ResourceBundle.getBundle(baseName, locale));
    }
    catch ( MissingResourceException mre ) {
      return new SafeResourceBundle(null);
    }
  }
}
