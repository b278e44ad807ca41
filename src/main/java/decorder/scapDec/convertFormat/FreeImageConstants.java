/*
 * Fixed integer codes, one per image file format, kept as plain int constants so they can be
 * passed around as flags or used as switch cases. The codes run without gaps from 0 to 36, with -1
 * for an unknown format and one extension code placed apart from that range.
 */
package decorder.scapDec.convertFormat;

public class FreeImageConstants {
    /**
     * -1 lies outside the 0..36 range of real formats, so a test for a negative code is enough to
     * spot this case.
     */
    public static final int	FIF_UNKNOWN		= -1;
    public static final int FIF_BMP			= 0;
    public static final int FIF_ICO			= 1;
    public static final int FIF_JPEG		= 2;
    public static final int FIF_JNG			= 3;
    public static final int FIF_KOALA		= 4;
    public static final int FIF_LBM			= 5;
    /**
     * IFF shares value 5 with LBM, so the two names are interchangeable and cannot both appear as
     * case labels in one switch.
     */
    public static final int FIF_IFF			= FIF_LBM;
    public static final int FIF_MNG			= 6;
    public static final int FIF_PBM			= 7;
    public static final int FIF_PBMRAW		= 8;
    public static final int FIF_PCD			= 9;
    public static final int FIF_PCX			= 10;
    public static final int FIF_PGM			= 11;
    public static final int FIF_PGMRAW		= 12;
    public static final int FIF_PNG			= 13;
    public static final int FIF_PPM			= 14;
    public static final int FIF_PPMRAW		= 15;
    public static final int FIF_RAS			= 16;
    public static final int FIF_TARGA		= 17;
    public static final int FIF_TIFF		= 18;
    public static final int FIF_WBMP		= 19;
    public static final int FIF_PSD			= 20;
    public static final int FIF_CUT			= 21;
    public static final int FIF_XBM			= 22;
    public static final int FIF_XPM			= 23;
    public static final int FIF_DDS			= 24;
    public static final int FIF_GIF         = 25;
    public static final int FIF_HDR         = 26;
    public static final int FIF_FAXG3       = 27;
    public static final int FIF_SGI         = 28;
    public static final int FIF_EXR         = 29;
    public static final int FIF_J2K         = 30;
    public static final int FIF_JP2         = 31;
    public static final int FIF_PFM         = 32;
    public static final int FIF_PICT        = 33;
    public static final int FIF_RAW         = 34;
    public static final int FIF_WEBP        = 35;
    /**
     * The extension code that follows is 50, not 37, which leaves room between it and this
     * contiguous block.
     */
    public static final int FIF_JXR			= 36;

    //extension
    public static final int FIF_EXTRA_PDF   = 50;
}
