/*
 * Edits a file-type category through a RecyclerView adapter that receives all stored categories
 * and the category from the intent's "fileTypeCategory" extra, which may be null. The toolbar save
 * button runs trySaveCategory. When every rule is valid, it removes matching rules from other
 * stored categories, then adds or updates this category and closes on success. Each rule is then
 * reported as an analytics event; if any rule is invalid, the adapter is asked to show its errors
 * instead.
 */
package com.zalrodor.catchapp.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.PermissionRequestActivity;
import com.zalrodor.catchapp.adapters.FileTypeCategoryRuleAdapter;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.models.FileTypeCategory;
import com.zalrodor.catchapp.models.FileTypeCategoryRule;
import com.zalrodor.catchapp.tools.AnalyticsHelper;

import java.util.ArrayList;

public class ManageFileTypeCategoryActivity extends PermissionRequestActivity {

    FileTypeCategory category;
    RecyclerView recyclerView;
    FileTypeCategoryRuleAdapter adapter;
    Button saveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("ManageDeviceActivity", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_file_type_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, and its save button and navigation click are wired
        // on the same view.
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveBtn = toolbar.findViewById(R.id.btnSave);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trySaveCategory();
            }
        });

        if (getIntent() != null) {
            // Stays null when there is no intent or no such extra; the adapter receives the value
            // either way.
            category = getIntent().getParcelableExtra("fileTypeCategory");
        }

        recyclerView = findViewById(R.id.recyclerView);
        adapter = new FileTypeCategoryRuleAdapter(this,
                recyclerView,
                SQLiteController.getInstance().GetAllFileTypeCategories(),
                category);
        recyclerView.setAdapter(adapter);
    }

    private void trySaveCategory() {
        SQLiteController dbController = SQLiteController.getInstance();
        // Saves the adapter's category rather than the field set in onCreate.
        FileTypeCategory category = adapter.getCategory();
        if (category.isAllValid()) {

            // check if any already created category has the same rules
            // Looks for another category holding a rule with the same type and the same value,
            // ignoring case. For example, "PDF" clashes with "pdf". Every match found is taken
            // over.
            for (FileTypeCategory checkCat : dbController.GetAllFileTypeCategories()) {
                // when editing category, skip the same category
                if (checkCat.getId() == category.getId())
                    continue;

                // Collected per other category so its matching rules can be removed in one step
                // after the scan.
                ArrayList<FileTypeCategoryRule> sameRules = new ArrayList<>();
                for (FileTypeCategoryRule checkRule : checkCat.getRules()) {
                    for (FileTypeCategoryRule catRule : category.getRules()) {
                        // Types must be equal and values match ignoring case. For example, a rule
                        // valued "Mp3" in another category matches "mp3" here if both have the
                        // same type.
                        if (checkRule.getType() == catRule.getType()
                                && checkRule.getValue().equalsIgnoreCase(catRule.getValue())) {
                            // rule already exists
                            sameRules.add(checkRule);
                        }
                    }
                }
                // The clashing rules are removed from the other category first. That category is
                // updated if it still has rules, or deleted if it is left empty.
                if (!sameRules.isEmpty()) {
                    // The stored category loses its matching rules, so each type and value pair
                    // ends up belonging only to the category being saved.
                    checkCat.getRules().removeAll(sameRules);
                    if (checkCat.getRules().size() > 0) {
                        dbController.UpdateFileTypeCategory(checkCat);
                    } else {
                        dbController.RemoveFileTypeCategory(checkCat);
                    }
                }
            }

            // An id of 0 marks a category not yet stored, so it is added; any other id updates the
            // existing row. The screen closes only when that call returns true.
            if (category.getId() == 0) {
                if (dbController.AddFileTypeCategory(category)) {
                    finish();
                }
            } else {
                if (dbController.UpdateFileTypeCategory(category)) {
                    finish();
                }
            }

            // Logs one event per rule with its type, value and the category's destination URI.
            // This runs after the add or update whether or not it returned true.
            for (FileTypeCategoryRule rule : category.getRules()) {
                Bundle params = new Bundle();
                params.putString(AnalyticsHelper.KEY_TYPE, rule.getType().toString());
                params.putString(AnalyticsHelper.KEY_EXTENSION, rule.getValue());
                params.putString(AnalyticsHelper.KEY_DESTINATION, category.getUri().toString());
                CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_EXTENSION_DIRECTORY_CHANGED, params);
            }
        } else {
            // With any invalid rule nothing is written; the adapter is asked to show its errors
            // instead.
            adapter.checkForErrors();
        }
    }
}
