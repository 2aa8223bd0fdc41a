package com.zallador.plm.sd.common.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Class is responsible to convert linux digits to the linux String representation.
 * 
 */
public class LinuxPermissionConverter {

  /**
   * The cache is per instance and not synchronized. Only results that pass validation are stored.
   */
  private Map<String, String> cachePermissions = new HashMap<String, String>();

  /**
   * Convert the provided digits representing the file permissions into a {@link String}.
   *
   * @param permissions - the permission digits, e.g. 0644
   * @return the permissions in the form rwxr-xr-x
   */
  public String getPermissionsFromDigit(String permissions) {

    // Length is checked on the raw string, so "0644" and "644" are both accepted and cached
    // separately.
    if ((permissions.length() < 3) || (permissions.length() > 4)) {
      throw new IllegalArgumentException("Wrong input" + permissions);
    }

    if (cachePermissions.containsKey(permissions)) {

      return cachePermissions.get(permissions);
    }

    int i = Integer.parseInt(permissions);
    StringBuilder stringPermissions = new StringBuilder(9);

    // NOTE: This trick is done to extract the digits from right to left.
    // So, this is a translation from:
    // 1234 -> 4 3 2 1
    // So you have to reverse it by left insert.
    while (i > 0) {

      // Digits are read from least to most significant. For 754, this reads 4, then 5, then 7,
      // giving "rwxr-xr--".
      int digit = i % 10;

      switch (digit) {
        case 0:
          stringPermissions.insert(0, "---");
          break;
        case 1:
          stringPermissions.insert(0, "--x");
          break;
        case 2:
          stringPermissions.insert(0, "-w-");
          break;
        case 3:
          stringPermissions.insert(0, "-wx");
          break;
        case 4:
          stringPermissions.insert(0, "r--");
          break;
        case 5:
          stringPermissions.insert(0, "r-x");
          break;
        case 6:
          stringPermissions.insert(0, "rw-");
          break;
        case 7:
          stringPermissions.insert(0, "rwx");
          break;
        default:
          throw new IllegalArgumentException(
                  String.format("Illegal character '%d' found inside '%s'", digit, permissions));
      }

      i /= 10;
    }

    // The leading special-bits digit of a four-digit value is not part of the nine-character form
    if (stringPermissions.length() > 9) {
      stringPermissions.delete(0, stringPermissions.length() - 9);
    }

    // Leading zero digits are not seen by the loop
    while (stringPermissions.length() < 9) {
      // Pads leading zeros. For example, "0044" parses to 44, which becomes "r--r--" and is then
      // padded to "---r--r--".
      stringPermissions.insert(0, "---");
    }

    // Never cache invalid values
    cachePermissions.put(permissions, stringPermissions.toString());
    return stringPermissions.toString();
  }
}
