/*
 * Recognises and parses VMS directory listings. matchesFormat scans the first ten listing lines
 * for a numbered file version and square brackets, and parseLine turns one line into a FileEntry
 * holding the name, the byte size computed from a block count, a timestamp, the owner and group,
 * and the protection text. The two date formats used by parseLine are built by setLocale, which
 * the constructor calls, so they exist before the first parse. With stripVersions left false,
 * names drop their ";version" suffix.
 */
package org.nornevio.listing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.nornevio.core.net.util.logging.Logger;

/**
 * Parses VMS style directory listings.
 */
public class VmsFileParser extends BaseFileParser {
    /** CVS identifier */
    public static String VERSION_ID =
        "@(#)$Id: VMSFileParser.java,v 1.9 2011-05-03 01:49:00 devuser Exp $";

    /** Logger */
     private static Logger LOG = Logger.getLogger("VMSFileParser");

    /** Date format */
    private SimpleDateFormat dateFormat;
    /** Short Date format */
    private SimpleDateFormat shortDateFormat;

    /** Determines whether entry names are taken whole, version number included. */
    private boolean stripVersions = false;


    /** Block size in bytes */
    private int blockSize = 512;

    /**
     * Constructor
     */
    public VmsFileParser() {
        // The default locale supplies the month abbreviations that both date formats expect.
        setLocale(Locale.getDefault());
    }


    /**
     * Returns whether this parser handles file version numbers.
     *
     * @return always true
     */
    @Override
    public boolean supportsVersions() {
        return true;
    }

    public String toString() {
        return "VMS";
    }

    /**
     * Determines whether the given listing lines are in VMS format.
     *
     * @param tokens the listing lines from the FTP server
     * @return true if this parser will work for the given lines
     */
    @Override
    public boolean matchesFormat(String[] tokens) {
        int i;

        boolean gotIt = true;
        boolean versionFound = false;
        boolean openBracketFound = false;
        boolean closeBracketFound = false;

        // Only the first ten lines are examined, or fewer when the listing is shorter.
        int tokenEnd = Math.min(tokens.length, 10);

        for (i = 0; i < tokenEnd; i++) {
            if (tokens[i].trim().length() == 0) {
                continue;
            }

            // A version marker is a ';' after the first character followed by a digit, as in
            // "FOO.TXT;3".
            int fileVersionIndex = tokens[i].indexOf(';');

            if ((fileVersionIndex > 0) &&
                    ((fileVersionIndex + 1) < tokens[i].length()) &&
                    (Character.isDigit(tokens[i].charAt(fileVersionIndex + 1)) ==
                        true)) {
                versionFound = true;
            }

            // indexOf finds the first '[' only, so a line whose first '[' is at index 0 does not
            // count.
            if (tokens[i].indexOf('[') > 0) {
                openBracketFound = true;
            }

            if (tokens[i].indexOf(']') > 0) {
                closeBracketFound = true;
            }
        }

        // The three markers may come from different lines; all three must be seen somewhere in the
        // scanned lines.
        if (!versionFound || !openBracketFound || !closeBracketFound) {
            LOG.debug("Not in VMS format");
            gotIt = false;
        }

        return gotIt;
    }

    /**
     * Parses one file entry from the FTP server, typically a line from
     * LIST output.
     *
     * @param entryStr file entry line from FTP server
     * @return parsed file entry
     */
    @Override
    public FileEntry parseLine(String entryStr)
        throws FileParseException {
        FileEntry retval = null;
        // VMS parsing logic
        String[] tokens = split(entryStr);

        // Header lines ("Directory ...", "Total ...") and lines with fewer than four tokens give
        // null rather than an exception.
        if (tokens.length <= 0) {
            retval = null;
        } else if ((tokens.length >= 2) &&
                (tokens[0].compareTo("Directory") == 0)) {
            retval = null;
        } else if ((tokens.length > 0) &&
                tokens[0].compareTo("Total") == 0) {
            retval = null;
        } else if (tokens.length < 4) {
            retval = null;
        } else {
            String fileName = tokens[0];
            // lastIndexOf takes the version after the final ';'.
            int versionLoc = fileName.lastIndexOf(';');

            // A missing ';', or one in the first position, makes the line unparseable, so it is
            // logged and null is returned.
            if (versionLoc <= 0) {
                LOG.warn("File version number not found in name '" +
                    fileName + "'");

                retval = null;
            } else {
                String name = fileName.substring(0, versionLoc);
                String version = fileName.substring(versionLoc + 1);

                // a non-numeric version is tolerated
                try {
                    Integer.parseInt(version);
                } catch (NumberFormatException nfe) {
                }

                boolean isdir = false;

                // For "LOGS.DIR;1" the entry is a directory and fileName becomes "LOGS".
                if (name.endsWith(".DIR")) {
                    isdir = true;
                    fileName = name.substring(0,
                            name.length() - ".DIR".length());
                }

                // Directories always use the name without ".DIR" or version. Files keep the full
                // token, such as "FOO.TXT;3", only when stripVersions is true; otherwise they stay
                // "FOO.TXT".
                if (stripVersions || isdir) {
                    name = fileName;
                }

                // The size token may be "used/allocated", e.g. "12/15", and only the part before
                // '/' is kept. A non-numeric value makes Long.parseLong throw
                // NumberFormatException, which this method does not catch.
                int slashloc = tokens[1].indexOf('/');
                long size = 0;

                if (slashloc > 0) {
                    size = Long.parseLong(tokens[1].substring(0, slashloc));
                } else {
                    size = Long.parseLong(tokens[1]);
                }

                // The size is the block count times blockSize: 12 blocks gives 12 × 512 = 6144.
                size *= (long) this.blockSize;

                // Parse date time
                Date timestamp = null;
                // The date and time tokens are tried first with seconds ("dd-MMM-yyyy HH:mm:ss"),
                // then without. If both fail, the inherited ignoreDateParseErrors flag decides
                // between throwing with the first error's message and leaving timestamp null.
                try {
                    timestamp = dateFormat.parse(tokens[2] + " " +
                            tokens[3]);
                } catch (ParseException pe) {
                    try {
                        timestamp = shortDateFormat.parse(tokens[2] + " " +
                                tokens[3]);
                    } catch (ParseException pe1) {
                        if (!ignoreDateParseErrors) {
                            throw new FileParseException(pe.getMessage());
                        }
                    }
                }

                String user = null;
                String group = null;

                // An owner token "[GROUP,USER]" gives group GROUP and user USER. A token without a
                // comma, such as "[SYSTEM]", sets both to SYSTEM.
                if ((tokens.length >= 5) && (tokens[4].charAt(0) == '[') &&
                        (tokens[4].charAt(tokens[4].length() - 1) == ']')) {
                    int spaceInd = tokens[4].indexOf(',');

                    if (spaceInd < 0) {
                        group = tokens[4].substring(1, tokens[4].length() - 1);
                        user = group;
                    } else {
                        group = tokens[4].substring(1, spaceInd);
                        user = tokens[4].substring(spaceInd + 1,
                                tokens[4].length() - 1);
                    }
                }

                String servicesStr = null;

                // A protection token such as "(RWED,RWED,RE,)" is stored without its parentheses;
                // otherwise the protection stays null.
                if ((tokens.length >= 6) && (tokens[5].charAt(0) == '(') &&
                        (tokens[5].charAt(tokens[5].length() - 1) == ')')) {
                    servicesStr = tokens[5].substring(1,
                            tokens[5].length() - 1);
                }

                // The original line is passed along with the parsed fields.
                retval = new FileEntry(entryStr, name, size, isdir, timestamp);
                retval.setGroup(group);
                retval.setOwner(user);
                retval.setProtection(servicesStr);
            }
        }
        return retval;
    }


    @Override
    public void setLocale(Locale locale) {
        // Both formats are replaced together, so a locale change affects every later parseLine
        // call.
        dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", locale);
        shortDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm", locale);
    }
}
