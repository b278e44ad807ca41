package org.test.flashtest.widgetmemo.memodb;

import java.util.Date;

/**
 * One memo widget as MemoDao stores it (a row of MemoTable): its text or d-day title, style,
 * colours, alignment, custom font image and size. row and column (the text's cell) and the
 * original text and title (as loaded, to see unsaved changes) are only held while it is shown or
 * edited.
 */
public class MemoWidgetData {
    public long id;
    public int widgetId;
    /** horizontal and vertical alignment of the text in its cell */
    public int halign;
    public int valign;
    public int bgColor;
    public int textColor;
    public int borderColor;
    /** cell of the text in the 3x3 grid, 0 (top left) to 8, 4 the centre */
    public int gravity = 4;
    /** 1: 2x1 widget, 2: 2x2 widget, 6: resizable widget */
    public int sizeType;
    public boolean isBold;
    public boolean isItalic;
    public boolean isUnderline;
    public boolean isBorder;
    public boolean isBgColor = true;
    public boolean isCustomFont;
    public String customFontPath = "";
    public String customFontName = "";
    public String customFontImgPath = "";
    public String fontPreviewText = "";
    public String title = "";
    public String text = "";
    public int textSize;
    public boolean isShadow;
    public int shadowColor;
    public Date memoDate;
    public Date ddayDate;
    public boolean isDeleted;
    /** 2: d-day widget, otherwise a memo */
    public int widgetType;
    /** how a d-day counts: 1 as D-n / D+n, 2 as the signed number of days */
    public int displayType = 1;
    /** the widget's size in pixels, from its options */
    public int widgetMinWidth;
    public int widgetMinHeight;
    public int widgetMaxWidth;
    public int widgetMaxHeight;
    public long updateTime;

    public int row;
    public int column;
    public String originalText = "";
    public String originalTitle = "";
}
