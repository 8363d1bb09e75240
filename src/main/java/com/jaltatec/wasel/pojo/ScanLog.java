/*
 * Holds one scan-log line as styled text plus an icon resource id, created only through Builder.
 * build() needs a status string. If a word to color is also given, build() first masks the word's
 * first half (rounded up) in both the word and the status, then colors the masked word's first
 * occurrence in the status. Coloring needs a Context and a non-zero color resource; otherwise
 * build() throws IllegalStateException.
 */
package com.jaltatec.wasel.pojo;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

public class ScanLog {
    private SpannableStringBuilder mStatus;
    private int mIconResId;

    public SpannableStringBuilder getStatus() {
        return mStatus;
    }

    public void setStatus(SpannableStringBuilder status) {
        this.mStatus = status;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public void setIconResId(int iconResId) {
        this.mIconResId = iconResId;
    }

    private ScanLog(SpannableStringBuilder status, int iconResId) {
        mStatus = status;
        mIconResId = iconResId;
    }

    public static class Builder {
        /**
         * Text that replaces the masked first half of the colored word.
         */
        private static final CharSequence MASK = "#*.*";

        private Context mContext;
        private String mStatusString;
        private String mWordToColor;
        private int mColorResId;
        private int mIconResId;

        public Builder with(Context context) {
            mContext = context;
            return this;
        }

        public Builder status(String statusString) {
            mStatusString = statusString;
            return this;
        }

        public Builder colorWord(String wordToColor) {
            mWordToColor = wordToColor;
            return this;
        }

        public Builder withColor(int colorResId) {
            mColorResId = colorResId;
            return this;
        }

        public Builder withIcon(int iconResId) {
            mIconResId = iconResId;
            return this;
        }

        /**
         * The checks run in this order: missing context, then zero color, then (last) missing
         * status. maskIp changes the builder's own fields, so a second build() on the same builder
         * masks the already-masked word again.
         */
        public ScanLog build() {
            if (mStatusString != null) {
                SpannableStringBuilder status = null;
                if (mWordToColor != null) {
                    if (mContext != null) {
                        if (mColorResId != 0) {
                            maskIp();
                            status = getColoredString(mContext, mStatusString, mWordToColor, mColorResId);
                        } else {
                            throw new IllegalStateException("Color for status string is not specified");
                        }
                    } else {
                        throw new IllegalStateException("Context for applying color is not specified");
                    }
                } else {
                    // With no word to color, the status is wrapped without masking or spans, so
                    // context and color are not needed.
                    status = new SpannableStringBuilder(mStatusString);
                }
                return new ScanLog(status, mIconResId);
            }
            throw new IllegalStateException("Status string is not specified");
        }

        private void maskIp() {
            String replacement = mWordToColor.substring(0, (int) Math.ceil(mWordToColor.length() / 2d));
            String oldSubstring = mWordToColor;
            mWordToColor = mWordToColor.replace(replacement, MASK);
            // Every occurrence of the original word in the status is swapped for the masked form,
            // so the later indexOf finds the masked text.
            mStatusString = mStatusString.replace(oldSubstring, mWordToColor);
        }
    }

    /**
     * Colors only the first occurrence of coloredText in pText, and expects that text to be
     * present there. The span flags are 0.
     */
    private static SpannableStringBuilder getColoredString(Context context, String pText, String coloredText, int coloredColorResId) {
        int coloredColor = context.getResources().getColor(coloredColorResId);
        SpannableStringBuilder str = new SpannableStringBuilder(pText);
        ForegroundColorSpan fcs = new ForegroundColorSpan(coloredColor);
        int start = pText.indexOf(coloredText);
        int end = start + coloredText.length();
        str.setSpan(fcs, start, end, 0);
        return str;
    }
}
