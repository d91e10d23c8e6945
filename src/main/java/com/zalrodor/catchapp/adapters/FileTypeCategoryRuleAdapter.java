/*
 * Backs the screen that edits one file-type category: a list made of a header (name and save
 * folder), one row per rule, and a footer with an add button. Edits in the rows are written
 * straight into the shared FileTypeCategory, which the activity reads back through getCategory.
 * checkForErrors records the adapter positions of invalid fields, then either validates the
 * visible rows at once or scrolls to the first bad row and validates when scrolling stops. Adding
 * or removing rules keeps adapter positions equal to rule index plus one, with the footer always
 * last.
 */
package com.zalrodor.catchapp.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.ManageFileTypeCategoryActivity;
import com.zalrodor.catchapp.enums.FileTypeCategoryRuleType;
import com.zalrodor.catchapp.fragments.LocalFolderBrowserDialogFragment;
import com.zalrodor.catchapp.models.FileTypeCategory;
import com.zalrodor.catchapp.models.FileTypeCategoryRule;
import com.zalrodor.catchapp.tools.Settings;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule rows hold no copy of their data; every row reads and writes category.getRules() by its
 * adapter position minus one, so positions and the rule list must change together.
 */
public class FileTypeCategoryRuleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types are fixed by position alone in getItemViewType, not by the data.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * Used for strings, system services, the fragment manager and as the context for new rule
     * suggestions.
     */
    private ManageFileTypeCategoryActivity activity;
    private RecyclerView recyclerView;
    /**
     * The other categories, checked against the edited name for duplicates.
     */
    private List<FileTypeCategory> allCategories;
    private FileTypeCategory category;

    /**
     * Adapter positions of invalid fields from the last checkForErrors: 0 is the header name and
     * rule index i is stored as i + 1. Only the first entry gets focus or is scrolled to.
     */
    private List<Integer> errorItems = new ArrayList<>();

    /**
     * A null category means a new one: it starts with the default saving location from Settings
     * and a single empty rule, so the list is never without a rule row.
     */
    public FileTypeCategoryRuleAdapter(ManageFileTypeCategoryActivity activity, RecyclerView recyclerView,
                                       List<FileTypeCategory> allCategories, FileTypeCategory category) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.allCategories = allCategories;
        if (category == null) {
            category = new FileTypeCategory();
            category.setUri(Settings.getOtherFormatsSavingPath(activity));
            List<FileTypeCategoryRule> rules = new ArrayList<>();
            rules.add(new FileTypeCategoryRule());
            category.setRules(rules);
        }
        this.category = category;
    }

    /**
     * Rebuilds errorItems from the model, then shows the errors. For example, with an invalid name
     * and rule index 2 invalid, errorItems becomes [0, 3] and position 0 decides whether to
     * scroll.
     */
    public void checkForErrors() {
        errorItems.clear();
        if (!category.isNameValid())
            errorItems.add(0);
        for (int position : category.getInvalidRulesPositions())
            errorItems.add(position + 1);
        if (errorItems.size() > 0) {
            // A non-null holder means the first bad field is laid out; the short delay lets
            // pending layout settle before each visible holder is asked to show its error and
            // possibly take focus.
            if (recyclerView.findViewHolderForAdapterPosition(errorItems.get(0)) != null) {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < getItemCount(); i++) {
                            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                            if (holder instanceof HeaderViewHolder)
                                ((HeaderViewHolder) holder).validateName(true);
                            else if (holder instanceof ItemViewHolder)
                                ((ItemViewHolder) holder).validateValue(false, true);
                            else if (holder instanceof FooterViewHolder){
                                // nothing
                            }
                        }
                    }
                }, 50);
            } else {
                // The first invalid item is off screen: scroll to it, validation runs once scrolling stops
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    // Removing first keeps the listener registered once even if checkForErrors is
                    // called again before the previous scroll ended.
                    recyclerView.removeOnScrollListener(onScrollListener);
                    recyclerView.addOnScrollListener(onScrollListener);
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    // Snapping to the start puts the bad row at the top of the list instead of
                    // just barely on screen.
                    LinearSmoothScroller smoothScroller = new LinearSmoothScroller(activity) {

                        @Override
                        protected int getVerticalSnapPreference() {
                            return SNAP_TO_START;
                        }

                    };
                    smoothScroller.setTargetPosition(errorItems.get(0));
                    linearLayoutManager.startSmoothScroll(smoothScroller);
                }
            }
        }
    }

    /**
     * One-shot listener: on the first idle state it validates every holder now on screen with
     * focusOnError set, then unregisters itself.
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Holders off screen return null here and are skipped; they show their error in
                // bind instead, since bind checks errorItems.
                for (int i = 0; i < getItemCount(); i++) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder instanceof HeaderViewHolder)
                        ((HeaderViewHolder) holder).validateName(true);
                    else if (holder instanceof ItemViewHolder)
                        ((ItemViewHolder) holder).validateValue(false, true);
                    else if (holder instanceof FooterViewHolder){
                        // nothing
                    }
                }
                // Removing from inside the callback means a later manual scroll does not trigger
                // validation again.
                recyclerView.removeOnScrollListener(this);
            }
        }
    };

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // Each view holder gets its listeners once at creation; the listeners read the holder's
        // current position when fired, so they stay correct after rows are recycled or moved.
        switch (viewType) {
            case TYPE_HEADER:
                final View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listview_header_manage_filetype_category, parent, false);
                final HeaderViewHolder headerHolder = new HeaderViewHolder(headerView);
                headerHolder.name.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The name is pushed into the model on every keystroke, so the category is
                        // always current when the activity reads it.
                        category.setName(s.toString());
                        headerHolder.validateName(false);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // A category without a name is a new one, so the cursor starts in the name field.
                if (category.getName() == null)
                    headerHolder.name.requestFocus();

                headerHolder.path.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The keyboard is hidden before the folder dialog opens; when nothing has
                        // focus a null token is passed.
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow((activity.getCurrentFocus() == null) ? null : activity.getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);

                        final LocalFolderBrowserDialogFragment dialog = new LocalFolderBrowserDialogFragment();
                        // The handler keeps the old folder when the dialog returns no Uri;
                        // otherwise both the model Uri and the shown readable path are updated.
                        dialog.SetHandler(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri selectedFolderUri = dialog.GetSelectedUri();
                                if (selectedFolderUri != null) {
                                    category.setUri(selectedFolderUri);
                                    String path = dialog.GetReadablePath();
                                    headerHolder.path.setText(path);
                                }
                            }
                        });
                        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        // The dialog is added as a fragment over the activity content and put on
                        // the back stack, so Back closes it.
                        ft.add(android.R.id.content, dialog)
                                .addToBackStack(null)
                                .commit();
                    }
                });

                return headerHolder;
            case TYPE_FOOTER:
                final View footerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listview_footer_manage_filetype_category, parent, false);
                final FooterViewHolder footerHolder = new FooterViewHolder(footerView);
                footerHolder.add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Focus moves to the button before the list changes.
                        footerHolder.add.requestFocus();

                        category.getRules().add(new FileTypeCategoryRule());
                        // The new rule is at index size - 1, which is adapter position size.
                        // Example: with one rule, adding makes size 2, the row appears at position
                        // 2 and the footer moves to 3.
                        notifyItemInserted(category.getRules().size());
                        // Going from one rule to two rebinds the first rule row so its delete icon
                        // is shown again.
                        if (category.getRules().size() == 2)
                            notifyItemChanged(1, true);

                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        if (layoutManager instanceof LinearLayoutManager) {
                            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                            // Scrolling to the footer keeps the new row and the add button in
                            // view.
                            linearLayoutManager.scrollToPositionWithOffset(getItemCount() - 1, 0);
                        }
                    }
                });
                return footerHolder;
            case TYPE_ITEM:
                final View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listview_item_filetype_category_rules, parent, false);
                final ItemViewHolder itemHolder = new ItemViewHolder(itemView);
                itemHolder.rules.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        // Dropdown index matches typeArray order in ItemViewHolder: 0 is
                        // extension, 1 is MIME type; anything else falls back to extension.
                        switch (index) {
                            case 0:
                                itemHolder.selectExtension();
                                break;
                            case 1:
                                itemHolder.selectMimeType();
                                break;
                            default:
                                itemHolder.selectExtension();
                        }
                        // Changing the type revalidates an existing value, because the same text
                        // may be valid as one type and not the other; an empty value is left
                        // unflagged.
                        if (itemHolder.value.getText() != null && !itemHolder.value.getText().toString().isEmpty())
                            itemHolder.validateValue(false, false);
                    }
                });
                itemHolder.value.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only typing by the user counts; setText from bind on an unfocused row
                        // fires this watcher too and is ignored here.
                        if (!itemHolder.value.hasFocus())
                            return;
                        itemHolder.validateValue(true, false);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                itemHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A negative value means the holder has no current rule position, so
                        // nothing is removed.
                        if (itemHolder.getRulePosition() < 0)
                            return;
                        // The rule is removed before the notify so getItemCount already reflects
                        // the new size when the list updates.
                        category.getRules().remove(itemHolder.getRulePosition());
                        notifyItemRemoved(itemHolder.getAdapterPosition());
                        // Going down to one rule rebinds the remaining row at position 1 so its
                        // delete icon is hidden.
                        if (category.getRules().size() == 1)
                            notifyItemChanged(1, true);
                    }
                });
                return itemHolder;
        }
        // Reached only for a view type outside the three constants; it returns a plain rule row
        // without listeners.
        final View fallbackView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_item_filetype_category_rules, parent, false);
        return new ItemViewHolder(fallbackView);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position, @NonNull List<Object> payloads) {
        // Payloads are ignored: a change with a payload, such as the delete-icon refresh, gets the
        // same full bind.
        bind(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        bind(holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull final RecyclerView.ViewHolder holder) {
        // Focus is cleared on rows leaving the screen so a recycled field does not keep focus or
        // the keyboard for a row no longer shown.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            if (headerHolder.name.isFocused())
                headerHolder.name.clearFocus();
            if (headerHolder.path.isFocused())
                headerHolder.path.clearFocus();
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            if (footerHolder.add.isFocused())
                footerHolder.add.clearFocus();
        } else if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            if (itemHolder.rules.isFocused())
                itemHolder.rules.clearFocus();
            if (itemHolder.value.isFocused())
                itemHolder.value.clearFocus();
        }
    }

    /**
     * Fills a holder from the model. Setting the header name text fires its watcher, which writes
     * the same name back and validates without moving focus.
     */
    private void bind(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            if (category.getName() != null)
                headerHolder.name.setText(category.getName());
            headerHolder.path.setText(category.getUriReadablePath(activity));

            // Errors are shown again on rows that scroll into view, without taking focus.
            if (errorItems.contains(position))
                headerHolder.validateName(false);
        } else if (holder instanceof FooterViewHolder) {
        } else if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // The delete icon is refreshed on each bind, since the rule count may have changed
            // since this holder was last shown.
            itemHolder.refreshDeleteViewVisibility();

            // Adapter position 1 is rule index 0.
            FileTypeCategoryRule rule = category.getRules().get(position - 1);
            // Selecting the type also writes it into the rule, so a rule with no or unknown type
            // is stored as an extension rule.
            if (rule.getType() == FileTypeCategoryRuleType.EXTENSION)
                itemHolder.selectExtension();
            else if (rule.getType() == FileTypeCategoryRuleType.MIME_TYPE)
                itemHolder.selectMimeType();
            else
                itemHolder.selectExtension();
            // This setText fires the value watcher, which ignores it unless the field has focus.
            itemHolder.value.setText(rule.getValue());

            // Validated without focus so the error shows once the row is visible.
            if (errorItems.contains(position))
                itemHolder.validateValue(false, false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example with three rules: position 0 header, 1 to 3 rules, 4 footer.
        if (position == 0)
            return TYPE_HEADER;
        if (position == (category.getRules().size() + 1))
            return TYPE_FOOTER;
        else
            return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Header plus footer plus one row per rule.
        return (category.getRules().size() + 2);
    }

    public FileTypeCategory getCategory() {
        return category;
    }

    /**
     * Header row: category name with duplicate checks and the save folder picker.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextInputEditText name;
        TextInputEditText path;

        TextInputLayout nameLayout;

        public HeaderViewHolder(View view) {
            super(view);
            nameLayout = (TextInputLayout) view.findViewById(R.id.nameLayout);
            name = (TextInputEditText) view.findViewById(R.id.name);
            path = (TextInputEditText) view.findViewById(R.id.savePath);
        }

        /**
         * Order of checks: empty text, then the reserved name from R.string.item_others compared
         * ignoring case, then a clash with another category's name. Any hit stops with that
         * message; passing all clears the error.
         */
        void validateName(boolean focusOnError) {
            if (name.getText() != null) {
                if (name.getText().toString().isEmpty()) {
                    setNameError(activity.getString(R.string.err_cant_be_empty), focusOnError);
                    return;
                } else if (category.getName().toLowerCase().equals(activity.getString(R.string.item_others).toLowerCase())) {
                    setNameError(activity.getString(R.string.err_category_already_exists), focusOnError);
                    return;
                } else {
                    for (FileTypeCategory c : allCategories) {
                        // The same rule as FileTypeCategory.isNameValid: only another id clashes.
                        if (c.getId() != category.getId() && c.getName().equalsIgnoreCase(category.getName())) {
                            setNameError(activity.getString(R.string.err_category_already_exists), focusOnError);
                            return;
                        }
                    }
                }
            } else {
                setNameError(activity.getString(R.string.err_cant_be_empty), focusOnError);
                return;
            }
            setNameError(null, false);
        }

        /**
         * Focus goes to the name only when asked and when the header is the first entry in
         * errorItems, so at most one field grabs focus per check. The caret is moved to the end
         * after the focus change is handled.
         */
        private void setNameError(String errorText, boolean focusOnError) {
            nameLayout.setError(errorText);
            if (focusOnError && errorText != null) {
                if (errorItems.size() > 0 && errorItems.get(0) == 0) {
                    if (!name.isFocused()) {
                        if (name.requestFocus() && name.getText() != null) {
                            name.post(new Runnable() {
                                @Override
                                public void run() {
                                    name.setSelection(name.getText().length());
                                }
                            });
                        }
                    }
                }
            }
        }

    }

    /**
     * Footer row holding only the add-rule button.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {

        MaterialButton add;

        public FooterViewHolder(View view) {
            super(view);
            add = (MaterialButton) view.findViewById(R.id.add);
        }

    }

    /**
     * Rule row: a type dropdown, a value field with MIME suggestions, and a delete icon.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        ArrayAdapter<String> rulesAdapter;
        ArrayAdapter<String> valueAdapter;
        TextInputLayout valueLayout;
        AutoCompleteTextView rules;
        AutoCompleteTextView value;
        ImageView delete;

        public ItemViewHolder(View view) {
            super(view);

            // Order matters: index 0 must be extension and 1 MIME type, as the dropdown listener
            // and the select methods use these indices.
            String[] typeArray = new String[]{activity.getString(R.string.item_extension), activity.getString(R.string.item_mimetype)};
            // Suggestions are only attached to the value field while the row is in MIME type mode.
            String[] subtypeSuggestionsArray = new String[]{"application/json", "application/ogg", "application/pdf", "application/zip",
                    "application/xml", "application/msword", "audio/*", "audio/mp4", "audio/aac", "audio/mpeg", "audio/ogg", "audio/x-ms-wma",
                    "audio/x-ms-wax", "audio/vnd.rn-realaudio", "audio/vnd.wave", "audio/webm", "image/*", "image/gif", "image/jpeg", "image/pjpeg",
                    "image/png", "image/svg+xml", "image/tiff", "image/vnd.microsoft.icon", "image/vnd.wap.wbmp", "image/webp", "text/*",
                    "text/cmd", "text/css", "text/csv", "text/html", "text/javascript", "text/plain", "text/php", "text/xml",
                    "text/markdown", "text/cache-manifest", "video/*", "video/mpeg", "video/mp4", "video/ogg", "video/quicktime",
                    "video/webm", "video/x-ms-wmv", "video/x-flv", "video/3gpp", "video/3gpp2"};

            valueLayout = (TextInputLayout) view.findViewById(R.id.valueParent);

            rulesAdapter = new ArrayAdapter<>(activity, R.layout.dropdown_menu_item, typeArray);
            rules = (AutoCompleteTextView) view.findViewById(R.id.rulesDropdown);
            rules.setAdapter(rulesAdapter);

            valueAdapter = new ArrayAdapter<>(activity, R.layout.dropdown_menu_item, subtypeSuggestionsArray);
            value = (AutoCompleteTextView) view.findViewById(R.id.value);
            value.setAdapter(valueAdapter);

            delete = (ImageView) view.findViewById(R.id.delete);
            refreshDeleteViewVisibility();
        }

        /**
         * Adapter position minus one for the header; negative when the holder is the header
         * position or has no position.
         */
        int getRulePosition() {
            return (getAdapterPosition() - 1);
        }

        /**
         * Delete is hidden when one rule is left so a category can't lose all its rules. Counts
         * above two leave the icon as it was, as it was already made visible when the count
         * reached two.
         */
        void refreshDeleteViewVisibility() {
            if (category.getRules().size() == 1)
                delete.setVisibility(View.GONE);
            else if (category.getRules().size() == 2)
                delete.setVisibility(View.VISIBLE);
            // Rebinding a focused field can reset its text, so the caret is put back at the end
            // afterwards.
            if (value.isFocused() && value.getText() != null)
                value.post(new Runnable() {
                    @Override
                    public void run() {
                        value.setSelection(value.getText().length());
                    }
                });
        }

        /**
         * A negative position falls back to rule index 0. The dropdown text is set without
         * filtering, and the suggestion adapter is removed so no MIME list pops up while typing an
         * extension.
         */
        void selectExtension() {
            int position = getRulePosition();
            if (position < 0)
                position = 0;

            FileTypeCategoryRule position_rule = category.getRules().get(position);
            position_rule.setType(FileTypeCategoryRuleType.EXTENSION);

            rules.setText(rulesAdapter.getItem(0), false);
            valueLayout.setHelperText(activity.getString(R.string.info_for_example, "mp3"));
            valueLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
            value.setAdapter(null);
        }

        /**
         * Same as selectExtension, but attaches the suggestion list and shows the dropdown end
         * icon.
         */
        void selectMimeType() {
            int position = getRulePosition();
            if (position < 0)
                position = 0;

            FileTypeCategoryRule position_rule = category.getRules().get(position);
            position_rule.setType(FileTypeCategoryRuleType.MIME_TYPE);

            rules.setText(rulesAdapter.getItem(1), false);
            valueLayout.setHelperText(activity.getString(R.string.info_for_example, "audio/*"));
            valueLayout.setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU);
            value.setAdapter(valueAdapter);
        }

        /**
         * Copies the field text into the rule, then asks the rule for a message; isTyping is
         * passed through to the rule's own check. Requires the holder to be bound to a rule, since
         * the list index comes from getRulePosition.
         */
        void validateValue(boolean isTyping, boolean focusOnError) {
            final FileTypeCategoryRule rule = category.getRules().get(getRulePosition());
            if (value.getText() != null) {
                rule.setValue(value.getText().toString());
                String errorText = rule.getErrorText(activity, isTyping);
                setValueError(errorText, focusOnError);
            }
        }

        private void setValueError(String errorText, boolean focusOnError) {
            // setError is called only when there is a new error or an old one to clear; a row that
            // had no error and still has none is left as is.
            if (errorText != null || valueLayout.getError() != null)
                valueLayout.setError(errorText);

            if (focusOnError && errorText != null) {
                // As with the name, only the row that is first in errorItems takes focus, and the
                // caret is moved to the end after focus settles.
                if (errorItems.size() > 0 && errorItems.get(0) == getAdapterPosition()) {
                    if (!value.isFocused()) {
                        if (value.requestFocus() && value.getText() != null) {
                            value.post(new Runnable() {
                                @Override
                                public void run() {
                                    value.setSelection(value.getText().length());
                                }
                            });
                        }
                    }
                }
            }
        }
    }

}
