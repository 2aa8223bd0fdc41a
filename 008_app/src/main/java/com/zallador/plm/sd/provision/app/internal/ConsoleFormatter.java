/*
 * Builds fixed-width, pipe-delimited rows for console tables. The constructor fixes the column
 * widths and renders the title row once, plus a dash line of the same length. format pads data
 * cells to those widths, addLine pads one free-text line to the full table width, and append joins
 * values without padding.
 */
package com.zallador.plm.sd.provision.app.internal;

import com.zallador.plm.sd.common.CollectionUtils;

import java.util.Arrays;

public class ConsoleFormatter
{
    private int[] m_columnSizes;
    private String[] m_header;
    private String m_separator;

    public ConsoleFormatter(final String[] titles, final int[] columnSizes)
    {
        // Widths default to 40, 15, 20 and 50 when null. The titles given here, and the data
        // passed to format, must not outnumber the widths.
        this.m_columnSizes = columnSizes != null ? Arrays.copyOf(columnSizes, columnSizes.length) : new int[] { 40, 15, 20, 50 };
        final String[] titlesTemp = titles != null ? titles : new String[] { "Id", //$NON-NLS-1$
                "Version", "Code", "Name" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        final StringBuilder builder = new StringBuilder("|"); //$NON-NLS-1$
        for (int i = 0; i < titlesTemp.length; i++) {
            addToColumn(builder, titlesTemp[i], this.m_columnSizes[i]);
            builder.append('|');
        }
        this.m_header = new String[] { builder.toString() };
        // With the default widths the header is 130 characters, so the separator is 130 dashes.
        final int lineSize = this.m_header[0].length();
        builder.setLength(0);
        for (int i = 1; i <= lineSize; i++) {
            builder.append('-');
        }
        this.m_separator = builder.toString();
    }

    public String[] getHeader()
    {
        return CollectionUtils.getCopyOfArray(m_header);
    }

    public String getSeparator()
    {
        return m_separator;
    }

    /**
     * Adds no padding and no outer pipes: {"a","b"} gives "a|b", and an empty array gives "".
     */
    public String append(final String[] data)
    {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            builder.append(data[i]);
            if (i + 1 < data.length) {
                // don't put a separator at the end
                builder.append('|');
            }
        }
        return builder.toString();
    }

    public String[] format(final String[] data)
    {
        final StringBuilder builder = new StringBuilder("|"); //$NON-NLS-1$
        for (int i = 0; i < data.length; i++) {
            addToColumn(builder, data[i], m_columnSizes[i]);
            builder.append('|');
        }
        return new String[] { builder.toString() };
    }

    public String addLine(final String data)
    {
        final StringBuilder builder = new StringBuilder("| "); //$NON-NLS-1$
        builder.append(data);
        int lineWidth = 0;
        // Each column counts its width plus its closing pipe, 129 by default. "Done" then gets 123
        // trailing spaces, making 130 characters, the same as the header.
        for (final int columnWidth : m_columnSizes) {
            lineWidth += columnWidth + 1;
        }
        // space size before ending
        int spaces = lineWidth - data.length() - 2;
        do {
            builder.append(' ');
        }
        while (--spaces > 0);

        builder.append('|');
        return builder.toString();
    }

    private void addToColumn(final StringBuilder builder, final String strToAdd, final int columnWidth)
    {
        builder.append(' ').append(strToAdd);
        // space size before ending
        int spaces = columnWidth - strToAdd.length() - 1;
        do {
            builder.append(' ');
        }
        while (--spaces > 0);

    }

}
