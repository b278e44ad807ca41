/*
 * Turns nine boolean permission flags into a symbolic mode string and hands it, with the target
 * file, to FileModeSetter.applyMode; checkAccess likewise forwards directly to FileModeSetter.
 */
package org.test.flashtest.browser.root.permission;

import java.io.File;

/**
 * Builds rwx permission strings and applies them to files
 * 
 */
public class FilePermissions {
  /** File object for this instance */
  public File file = null;
  /** Separator string */

  public String separator = File.separator;
  /** Length of separator */
  public int separatorLength = separator.length();
  /**
   * File permission status flag
   */
  public boolean valid = true;

  /**
   * Returns FileModeSetter.checkAccess's answer for the given value unchanged.
   */
  public static boolean checkAccess(boolean value) {
    return FileModeSetter.checkAccess(value);
  }

  public boolean setPermissions(File file, boolean readOwner, boolean writeOwner, boolean execOwner, boolean readGroup,
      boolean writeGroup, boolean execGroup, boolean readWorld, boolean writeWorld, boolean execWorld) {

    // Positions run owner, group, world, each as read, write, execute; a false flag writes '-', so
    // owner read/write plus group read gives "rw-r-----".
    byte[] newPermissions = new byte[9];
    newPermissions[0] = (byte) (!readOwner ? '-' : 'r');
    newPermissions[1] = (byte) (!writeOwner ? '-' : 'w');
    newPermissions[2] = (byte) (!execOwner ? '-' : 'x');
    newPermissions[3] = (byte) (!readGroup ? '-' : 'r');
    newPermissions[4] = (byte) (!writeGroup ? '-' : 'w');
    newPermissions[5] = (byte) (!execGroup ? '-' : 'x');
    newPermissions[6] = (byte) (!readWorld ? '-' : 'r');
    newPermissions[7] = (byte) (!writeWorld ? '-' : 'w');
    newPermissions[8] = (byte) (!execWorld ? '-' : 'x');

    String permission = new String(newPermissions);
    // The success flag comes straight from applyMode.
    boolean result = FileModeSetter.applyMode(file, permission);
    return result;
  }
}
