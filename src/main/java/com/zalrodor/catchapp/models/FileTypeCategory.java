/*
 * Represents a named file category made of a list of rules, a target URI and an accessibility
 * flag, and is passed between components as a Parcelable. Rules can also be stored as a JSON
 * string through getRulesEncoded and decodeRules. isAllValid combines two checks: isNameValid
 * tests the name against emptiness, a reserved localized label and every category returned by
 * SQLiteController, and getInvalidRulesPositions asks each rule's isValid.
 */
package com.zalrodor.catchapp.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.tools.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class FileTypeCategory implements Parcelable {

    private long id;
    private String name;
    private List<FileTypeCategoryRule> rules;
    private Uri uri;

    private boolean isAccessible;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FileTypeCategoryRule> getRules() {
        return rules;
    }

    public void setRules(List<FileTypeCategoryRule> rules) {
        this.rules = rules;
    }

    /**
     * Encodes the list to JSON
     * @return rules list as JSON
     */
    public String getRulesEncoded() {
        // A new Gson instance is built on each call; a null rules list serializes to the JSON
        // literal null.
        Gson gson = new Gson();
        return gson.toJson(rules);
    }

    public void decodeRules(String rulesString) {
        Gson gson = new Gson();
        // The whole rules list is replaced. The anonymous TypeToken keeps the element type, so the
        // JSON array becomes FileTypeCategoryRule objects rather than generic maps.
        rules = gson.fromJson(rulesString,
                new TypeToken<List<FileTypeCategoryRule>>(){}.getType());
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getUriReadablePath(Context context) {
        return Utils.FileSystem.GetReadablePathFromUri(context, uri, false);
    }

    public boolean isAccessible() {
        return isAccessible;
    }

    public void setAccessible(boolean accessible) {
        isAccessible = accessible;
    }

    public boolean isNameValid() {
        if (getName() == null || getName().isEmpty())
            return false;

        // The application context is used so this check needs no Context from the caller.
        Context context = CatchApplication.getAppContext();

        // A name equal to the item_others string resource, ignoring case, is rejected, which
        // reserves that label.
        if (getName().toLowerCase().equals(
                context.getString(R.string.item_others).toLowerCase()))
            return false;

        // Every stored category is loaded on each call. A clash counts only when the ids differ,
        // so re-checking a saved category against its own row passes, while a category whose id
        // was never set keeps id 0.
        for (FileTypeCategory category : SQLiteController.getInstance().GetAllFileTypeCategories()) {
            if (category.getName().equalsIgnoreCase(getName()) && category.getId() != getId())
                return false;
        }

        return true;
    }

    public List<Integer> getInvalidRulesPositions() {
        List<Integer> invalidRulesPos = new ArrayList<>();

        // Precondition: rules must be non-null, or the loop throws a NullPointerException.
        for (FileTypeCategoryRule rule : rules) {
            if (!rule.isValid())
                invalidRulesPos.add(rules.indexOf(rule));
        }

        return invalidRulesPos;
    }

    public boolean isAllValid() {
        // The name is checked first, so the database query runs before any rule is examined, and
        // rule checks happen only once the name passes.
        if (!isNameValid())
            return false;

        if (getInvalidRulesPositions().size() > 0)
            return false;

        return true;
    }

    public FileTypeCategory() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the Parcel constructor exactly, because Parcel reads are
        // positional.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeTypedList(this.rules);
        dest.writeParcelable(this.uri, flags);
        // The boolean travels as a single byte, 1 or 0, and is read back as true for any nonzero
        // byte.
        dest.writeByte(this.isAccessible ? (byte) 1 : (byte) 0);
    }

    protected FileTypeCategory(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        // Mirrors writeTypedList, rebuilding each rule through FileTypeCategoryRule.CREATOR.
        this.rules = in.createTypedArrayList(FileTypeCategoryRule.CREATOR);
        // Uri's class loader is supplied so the parcelled Uri can be unmarshalled.
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.isAccessible = in.readByte() != 0;
    }

    public static final Creator<FileTypeCategory> CREATOR = new Creator<FileTypeCategory>() {
        @Override
        public FileTypeCategory createFromParcel(Parcel source) {
            return new FileTypeCategory(source);
        }

        @Override
        public FileTypeCategory[] newArray(int size) {
            return new FileTypeCategory[size];
        }
    };
}
