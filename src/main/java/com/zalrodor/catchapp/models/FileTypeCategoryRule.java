/*
 * A single category rule: a type, either extension or MIME type, plus a string value that is
 * validated and can be parcelled. isValid gives a yes or no answer, while getErrorText returns a
 * localized message or null. getErrorText has a strict mode that replaces the MIME filter check
 * with a character pattern and lets empty values reach the type checks. A rule made with the
 * no-argument constructor is an EXTENSION rule with a null value.
 */
package com.zalrodor.catchapp.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.MimeTypeFilter;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.FileTypeCategoryRuleType;

import java.util.regex.Pattern;

public class FileTypeCategoryRule implements Parcelable {

    public FileTypeCategoryRuleType getType() {
        return type;
    }

    public void setType(FileTypeCategoryRuleType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A null or empty value counts as a default rule.
     */
    public boolean isDefault() {
        return (value == null || value.isEmpty());
    }

    public FileTypeCategoryRule() {
        type = FileTypeCategoryRuleType.EXTENSION;
    }

    public FileTypeCategoryRule(FileTypeCategoryRuleType type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * These are characters an extension may not contain. Because the dot is included, '.jpg' and
     * 'tar.gz' both fail, so extensions are written without a leading dot.
     */
    private static final String[] INVALID_CHARS = {"|", "\\", "?", "*", "<", "\"", ":", ">", "/", "'", "."};

    private FileTypeCategoryRuleType type;
    private String value;

    /**
     * Checks if the value is valid as a rule
     * @return true if the value is valid, false if not
     */
    public boolean isValid() {
        if (value == null || value.isEmpty())
            return false;

        if (type == FileTypeCategoryRuleType.MIME_TYPE) {
            if (!MimeTypeFilter.matches(value, "*/*"))
                return false;

            if (value.startsWith("*"))
                return false;
        }

        if (type == FileTypeCategoryRuleType.EXTENSION) {
            // For extensions, a single forbidden character rejects the value; for example, 'mp3'
            // passes but 'mp.3' fails.
            for (String invalidChar : INVALID_CHARS) {
                if (value.contains(invalidChar))
                    return false;
            }
        }

        return true;
    }

    /**
     * Checks if the value is valid as a rule and returns the error string if it's not
     * @param context {@link Context}
     * @return error as a string
     */
    public String getErrorText(Context context, boolean strict) {
        // In non-strict mode a null or empty value gets the empty-value message. In strict mode an
        // empty value moves on to the type checks.
        if ((value == null || value.isEmpty()) && !strict)
            return context.getString(R.string.err_cant_be_empty);

        // Only strict mode reaches this with a null value: MIME rules report an invalid MIME type,
        // and other types return null before the value is used below.
        if (value == null)
            return type == FileTypeCategoryRuleType.MIME_TYPE ? context.getString(R.string.err_invalid_mimetype) : null;

        if (type == FileTypeCategoryRuleType.MIME_TYPE) {
            if (strict) {
                // The strict pattern allows only word characters, '-', '+', '.', '*' and '/', and
                // does not require a slash. So 'image' passes here though the filter path rejects
                // it, and an empty value fails because the pattern needs at least one character.
                Pattern mimePattern =
                        Pattern.compile("[-+.*\\/\\w]+");

                if (!mimePattern.matcher(value).matches())
                    return context.getString(R.string.err_invalid_mimetype);
            }
            else {
                if (!MimeTypeFilter.matches(value, "*/*"))
                    return context.getString(R.string.err_invalid_mimetype);
            }

            if (value.startsWith("*"))
                return context.getString(R.string.err_invalid_mimetype);
        }

        if (type == FileTypeCategoryRuleType.EXTENSION) {
            // Uses the same forbidden list as isValid, so both methods give the same result for
            // extension characters.
            for (String invalidChar : INVALID_CHARS) {
                if (value.contains(invalidChar))
                    return context.getString(R.string.err_invalid_extension);
            }
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum is written by ordinal, with -1 for null, so reordering FileTypeCategoryRuleType
        // constants changes how a parcel written earlier is read back.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.value);
    }

    protected FileTypeCategoryRule(Parcel in) {
        int tmpType = in.readInt();
        // Reverses the ordinal encoding; -1 restores a null type.
        this.type = tmpType == -1 ? null : FileTypeCategoryRuleType.values()[tmpType];
        this.value = in.readString();
    }

    public static final Parcelable.Creator<FileTypeCategoryRule> CREATOR = new Parcelable.Creator<FileTypeCategoryRule>() {
        @Override
        public FileTypeCategoryRule createFromParcel(Parcel source) {
            return new FileTypeCategoryRule(source);
        }

        @Override
        public FileTypeCategoryRule[] newArray(int size) {
            return new FileTypeCategoryRule[size];
        }
    };
}
