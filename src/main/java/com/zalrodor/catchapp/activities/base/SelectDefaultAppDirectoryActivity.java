/*
 * Lets the user choose where files of other formats are saved: the app's sandbox directory (the
 * default radio button) or a storage tree picked through the Storage Access Framework (the custom
 * radio button). On creation it reads the stored path to preselect a choice. Choosing custom with
 * nothing picked, or tapping edit, calls requestSafAccess, whose outcome comes back through
 * onRequestSafAccessGranted or onRequestSafAccessFail. Those callbacks, the radio listener and the
 * Next button all share selectedUri, and refreshNextButton keeps Next disabled while custom is
 * checked without a URI. Next checks access to the URI, stores the path and, on the first
 * completion only, creates default category folders before opening MainActivity.
 */
package com.zalrodor.catchapp.activities.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.MainActivity;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.FileTypeCategoryRuleType;
import com.zalrodor.catchapp.interfaces.IOnRequestSafAccessResult;
import com.zalrodor.catchapp.models.FileTypeCategory;
import com.zalrodor.catchapp.models.FileTypeCategoryRule;
import com.zalrodor.catchapp.tools.FileManager;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.common.filehelper.tools.FilesObserver;

import java.util.ArrayList;
import java.util.List;

public class SelectDefaultAppDirectoryActivity extends PermissionRequestActivity implements IOnRequestSafAccessResult {

    /**
     * Set by setSelectedUri; null means no custom tree has been picked or stored yet.
     */
    private ScrollView scrollView;
    private RadioGroup radioGroup;
    private RadioButton rbtnDefault, rbtnCustom;
    private ImageButton editBtn;
    private Button nextBtn;
    private View customGroup, selectedPathGroup;
    private TextView selectedPath;
    private Uri selectedUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole UI is built here, so every view field is null until super.onCreate has
        // returned and InitUI has run.
        InitUI();
    }

    private void InitUI() {
        // The layout has to be inflated before any findViewById call below, or every lookup
        // returns null.
        setContentView(R.layout.activity_select_default_app_directory);

        scrollView = findViewById(R.id.scrollView);
        radioGroup = findViewById(R.id.radioGroup);
        rbtnDefault = radioGroup.findViewById(R.id.rbtnDefault);
        rbtnCustom = radioGroup.findViewById(R.id.rbtnCustom);
        editBtn = findViewById(R.id.btnEdit);
        nextBtn = findViewById(R.id.nextBtn);
        customGroup = findViewById(R.id.customGroup);
        selectedPathGroup = findViewById(R.id.selectedPathGroup);
        selectedPath = findViewById(R.id.selectedPath);

        TextView customFolderDesc = findViewById(R.id.customFolderDesc);
        // getText keeps any styling in the string resource, which getString would drop.
        customFolderDesc.setText(getText(R.string.info_custom_folder_description));

        //region SetupUI
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker again even when a URI is already selected; a grant replaces
                // selectedUri, and a failure leaves the current choice alone.
                requestSafAccess(SelectDefaultAppDirectoryActivity.this, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A"));
            }
        });

        // A stored path equal to the sandbox directory means the default choice; any other stored
        // URI is shown as the current custom choice.
        Uri otherFilesPath = Settings.getOtherFormatsSavingPath(this);
        if (otherFilesPath.equals(FileManager.GetSandboxDir())) {
            setSelectedUri(null);
            // The radio listener is attached only afterwards, so this initial check neither opens
            // the picker nor changes customGroup visibility.
            rbtnDefault.setChecked(true);
        } else {
            setSelectedUri(otherFilesPath);
            rbtnCustom.setChecked(true);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.rbtnCustom:
                        customGroup.setVisibility(View.VISIBLE);
                        // The picker opens only when no URI exists yet; switching back to custom
                        // after an earlier pick reuses that URI.
                        if (selectedUri == null) {
                            SelectDefaultAppDirectoryActivity.this.requestSafAccess(SelectDefaultAppDirectoryActivity.this, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A"));
                        }
                        break;
                    case R.id.rbtnDefault:
                        // INVISIBLE rather than GONE, so the layout keeps its space and does not
                        // jump.
                        customGroup.setVisibility(View.INVISIBLE);
                        break;
                }
                refreshNextButton();
            }
        });

        // Sets the starting enabled state, because the initial setChecked calls ran before the
        // listener existed.
        refreshNextButton();

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radioGroup.getCheckedRadioButtonId() == R.id.rbtnCustom) {
                    //region check that selected Uri can be opened
                    boolean hasAccess = false;
                    // hasAccess stays false for a null URI or for any exception while building or
                    // checking the document URI, so every such case ends in the toast below.
                    if (selectedUri != null) {
                        try {
                            String docId = FilesObserver.Document.getDocumentId(selectedUri);
                            Uri uri = DocumentsContract.buildDocumentUriUsingTree(selectedUri, docId);
                            hasAccess = Utils.FileSystem.CheckAccessToUri(SelectDefaultAppDirectoryActivity.this, uri);
                        } catch (Exception e) {
                        }
                    }
                    if (!hasAccess) {
                        Toast.makeText(SelectDefaultAppDirectoryActivity.this, getString(R.string.err_no_access_to_storage), Toast.LENGTH_SHORT).show();
                        // Returning keeps the activity open and saves nothing, so the user can
                        // pick another folder or switch to default.
                        return;
                    } //endregion
                    // selectedUri is non-null here because hasAccess can only become true inside
                    // the null check.
                    Settings.setOtherFormatsSavingPath(SelectDefaultAppDirectoryActivity.this, selectedUri.toString());
                } else {
                    Settings.setOtherFormatsSavingPath(SelectDefaultAppDirectoryActivity.this, FileManager.GetSandboxDir().toString());
                }
                CatchApplication.getApplication().setShouldRefreshFilesTab(true);
                // The shown flag is set before the categories are created, so the first-run steps
                // run once; later visits only save the path and close.
                if (!Settings.isSelectDefaultAppDirectoryDlgShown(SelectDefaultAppDirectoryActivity.this)) {
                    Settings.setIsSelectDefaultAppDirectoryDlgShown(SelectDefaultAppDirectoryActivity.this, true);
                    tryCreateDefaultFileTypeCategories();
                    startActivity(new Intent(SelectDefaultAppDirectoryActivity.this, MainActivity.class));
                }
                finish();
            }
        });

        //endregion
    }

    /**
     * Runs only for a custom tree that differs from the sandbox directory. For each of Pictures,
     * Movies, Music and Documents it reuses an existing child folder or creates one, and it stores
     * a category only when a folder URI is available.
     */
    private void tryCreateDefaultFileTypeCategories() {
        if (radioGroup.getCheckedRadioButtonId() == R.id.rbtnCustom
                && selectedUri != null && !selectedUri.equals(FileManager.GetSandboxDir())) {
            // The tree URI is turned into a document URI so that child paths can be appended to it
            // and folders created under it.
            Uri uri = FilesObserver.Document.getDocumentUriFromTree(selectedUri);
            Uri destUri = FilesObserver.appendPath(uri, "Pictures");
            // getItem returning null is taken to mean the folder is missing; if createDirectory
            // also yields null, no Pictures category is added.
            if (FilesObserver.getItem(this, destUri) == null) {
                destUri = FilesObserver.CommonFileProvider.createDirectory(this, uri, "Pictures");
            }
            if (destUri != null) {
                FileTypeCategory fileTypeCategory = new FileTypeCategory();
                fileTypeCategory.setName(getString(R.string.category_pictures));
                fileTypeCategory.setUri(destUri);
                List<FileTypeCategoryRule> rules = new ArrayList<>();
                // One MIME rule with a wildcard subtype covers every image type.
                rules.add(new FileTypeCategoryRule(FileTypeCategoryRuleType.MIME_TYPE, "image/*"));
                fileTypeCategory.setRules(rules);
                SQLiteController.getInstance().AddFileTypeCategory(fileTypeCategory);
            }

            destUri = FilesObserver.appendPath(uri, "Movies");
            if (FilesObserver.getItem(this, destUri) == null) {
                destUri = FilesObserver.CommonFileProvider.createDirectory(this, uri, "Movies");
            }
            if (destUri != null) {
                FileTypeCategory fileTypeCategory = new FileTypeCategory();
                fileTypeCategory.setName(getString(R.string.category_video));
                fileTypeCategory.setUri(destUri);
                List<FileTypeCategoryRule> rules = new ArrayList<>();
                rules.add(new FileTypeCategoryRule(FileTypeCategoryRuleType.MIME_TYPE, "video/*"));
                fileTypeCategory.setRules(rules);
                SQLiteController.getInstance().AddFileTypeCategory(fileTypeCategory);
            }

            destUri = FilesObserver.appendPath(uri, "Music");
            if (FilesObserver.getItem(this, destUri) == null) {
                destUri = FilesObserver.CommonFileProvider.createDirectory(this, uri, "Music");
            }
            if (destUri != null) {
                FileTypeCategory fileTypeCategory = new FileTypeCategory();
                fileTypeCategory.setName(getString(R.string.category_music));
                fileTypeCategory.setUri(destUri);
                List<FileTypeCategoryRule> rules = new ArrayList<>();
                rules.add(new FileTypeCategoryRule(FileTypeCategoryRuleType.MIME_TYPE, "audio/*"));
                fileTypeCategory.setRules(rules);
                SQLiteController.getInstance().AddFileTypeCategory(fileTypeCategory);
            }

            destUri = FilesObserver.appendPath(uri, "Documents");
            if (FilesObserver.getItem(this, destUri) == null) {
                destUri = FilesObserver.CommonFileProvider.createDirectory(this, uri, "Documents");
            }
            if (destUri != null) {
                FileTypeCategory fileTypeCategory = new FileTypeCategory();
                fileTypeCategory.setName(getString(R.string.category_documents));
                fileTypeCategory.setUri(destUri);
                List<FileTypeCategoryRule> rules = new ArrayList<>();
                // Documents is matched by file extension rather than MIME type, with five
                // extension rules.
                rules.add(new FileTypeCategoryRule(FileTypeCategoryRuleType.EXTENSION, "txt"));
                rules.add(new FileTypeCategoryRule(FileTypeCategoryRuleType.EXTENSION, "doc"));
                rules.add(new FileTypeCategoryRule(FileTypeCategoryRuleType.EXTENSION, "docx"));
                rules.add(new FileTypeCategoryRule(FileTypeCategoryRuleType.EXTENSION, "rtf"));
                rules.add(new FileTypeCategoryRule(FileTypeCategoryRuleType.EXTENSION, "pdf"));
                fileTypeCategory.setRules(rules);
                SQLiteController.getInstance().AddFileTypeCategory(fileTypeCategory);
            }
        }
    }

    void refreshNextButton() {
        // Next is enabled for the default choice, or for custom once a URI exists; for example,
        // custom with a null selectedUri gives false and a faded alpha of 0.3.
        boolean enable = radioGroup.getCheckedRadioButtonId() == R.id.rbtnDefault || selectedUri != null;
        nextBtn.setEnabled(enable);
        if (enable) {
            nextBtn.setAlpha(1f);
        } else {
            nextBtn.setAlpha(0.3f);
        }
    }

    /**
     * Every change to selectedUri goes through here so that the path row always matches the field;
     * callers still have to call refreshNextButton.
     */
    void setSelectedUri(Uri uri) {
        selectedUri = uri;
        if (uri != null) {
            selectedPathGroup.setVisibility(View.VISIBLE);
            selectedPath.setText(Utils.FileSystem.GetReadablePathFromUri(this, selectedUri, false));
        } else {
            selectedPathGroup.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRequestSafAccessGranted(Uri requestedUri, Uri grantedUri) {
        // Persisting read and write permission keeps access to the tree after the app restarts,
        // which the saved path depends on.
        getContentResolver().takePersistableUriPermission(grantedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        setSelectedUri(grantedUri);
        refreshNextButton();
    }

    @Override
    public void onRequestSafAccessFail(Uri requestedUri) {
        // An earlier pick is kept after a failed request; with none, checking default fires the
        // radio listener, which hides the custom group and re-enables Next.
        if (selectedUri != null) return;
        Log.i("!!!!!!!!!!", "try check Default: ");
        rbtnDefault.setChecked(true);
    }
}
