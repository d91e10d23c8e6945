/*
 * Lists each stored file type category with the folder its caught files go to, plus a footer row
 * for other formats, and lets the user add, edit or delete categories. The adapter reads the
 * categories from the SQLite controller and builds the footer in its constructor, so each
 * refreshList rebuilds both the rows and the footer. Adding or editing opens
 * ManageFileTypeCategoryActivity and the footer opens SelectDefaultAppDirectoryActivity, each with
 * REFRESH_REQUEST_CODE, so returning from them reloads the list. Deletion happens in place after a
 * yes/no dialog.
 */
package com.zalrodor.catchapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.PermissionRequestActivity;
import com.zalrodor.catchapp.activities.base.SelectDefaultAppDirectoryActivity;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.models.FileTypeCategory;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.common.tools.UtilsCommon;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class ManageFileTypesActivity extends PermissionRequestActivity {
    /**
     * Request code shared by the screens this activity starts; onActivityResult reloads the list
     * when it matches.
     */
    private final int REFRESH_REQUEST_CODE = 2948;
    ListView listView;
    ListViewAdapter adapter;
    /**
     * The footer row currently attached to listView, kept so the next adapter can remove it before
     * adding a fresh one; without that, each refresh would stack another footer.
     */
    View footerView;
    FileTypeCategory category;
    boolean isUpdateItemInDB = false;
    FloatingActionButton addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_type_manager);
        listView = findViewById(R.id.list);
        // Must run after listView is found, because the adapter constructor adds its footer to
        // listView.
        refreshList();
        addButton = findViewById(R.id.fab);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManageFileTypesActivity.this, ManageFileTypeCategoryActivity.class);
                startActivityForResult(intent, REFRESH_REQUEST_CODE);
            }
        });

        Toast.makeText(this, R.string.info_choose_where_to_keep_caught_files, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and data are not checked, so returning with a cancelled edit also
        // reloads the list.
        if (requestCode == REFRESH_REQUEST_CODE) {
            refreshList();
        }
    }

    /**
     * A new adapter is built instead of notifying the old one, because the item list and the
     * footer's folder text are only read in the adapter constructor.
     */
    private void refreshList() {
        adapter = new ListViewAdapter(ManageFileTypesActivity.this);
        listView.setAdapter(adapter);
    }

    /**
     * Same reload as refreshList, and also flags the application so the files tab refreshes.
     */
    private void HandleOnSuccess() {
        adapter = new ListViewAdapter(ManageFileTypesActivity.this);
        listView.setAdapter(adapter);
        CatchApplication.getApplication().setShouldRefreshFilesTab(true);
    }

    @Override
    protected void onPostCreate(@Nullable final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A null category launches the category screen with no extra, the same launch the add button
     * makes; otherwise the category travels under the "fileTypeCategory" key.
     */
    private void editOrCreateNewCategory(FileTypeCategory fileTypeCategory) {
        Intent intent = new Intent(this, ManageFileTypeCategoryActivity.class);
        if (fileTypeCategory != null) {
            intent.putExtra("fileTypeCategory", fileTypeCategory);
        }

        startActivityForResult(intent, REFRESH_REQUEST_CODE);
    }

    /**
     * Adapter over a snapshot of the categories taken at construction; building one also replaces
     * the footer on listView.
     */
    private class ListViewAdapter extends BaseAdapter {
        LayoutInflater inflater;
        ArrayList<FileTypeCategory> items;

        public ListViewAdapter(Context context) {
            items = SQLiteController.getInstance().GetAllFileTypeCategories();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            setupDefaultAppDirectory(context);
        }

        private void setupDefaultAppDirectory(final Context context) {
            // Removing the previous footer first keeps a single footer row when adapters are
            // rebuilt.
            if(footerView != null) {
                listView.removeFooterView(footerView);
            }
            footerView = getLayoutInflater().inflate(R.layout.listview_item_filetype_folder, null);

            TextView fileTypeView = footerView.findViewById(R.id.filetype);
            fileTypeView.setText(getString(R.string.item_others));
            fileTypeView.setSelected(true);
            TextView folderView = footerView.findViewById(R.id.folder);

            ImageView icon = footerView.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.ic_format3);

            Uri uri = Settings.getOtherFormatsSavingPath(context);
            folderView.setText(Utils.FileSystem.GetReadablePathFromUri(context, uri, false));
            // When the saved folder can't be accessed, the permissions error is appended in
            // brackets after the readable path and the text takes the theme's error color. The
            // footer is inflated fresh each time, so its color never needs resetting.
            if (!Utils.FileSystem.CheckAccessToUri(context, uri)) {
                CharSequence folderPathTitle = folderView.getText().toString();
                folderView.setText(String.format("%s (%s)", folderPathTitle, getString(R.string.err_permissions)));
                folderView.setTextColor(UtilsCommon.getColorByAttributeId(context, R.attr.colorError));
            }
            folderView.setSelected(true);

            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SelectDefaultAppDirectoryActivity.class);
                    // This is the activity's startActivityForResult, so the result reaches
                    // onActivityResult and the footer is rebuilt with the newly chosen folder.
                    startActivityForResult(intent, REFRESH_REQUEST_CODE);
                }
            });

            ImageButton removeBtn = footerView.findViewById(R.id.remove);
            // The footer reuses the category row layout but can't be deleted, so its remove button
            // is hidden.
            removeBtn.setVisibility(View.GONE);
            listView.addFooterView(footerView);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public FileTypeCategory getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row keeps the text and color it last showed, so everything below is set
            // again on each bind.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.listview_item_filetype_folder, parent, false);

            final FileTypeCategory item = getItem(position);

            TextView fileTypeView = convertView.findViewById(R.id.filetype);
            fileTypeView.setText(item.getName());
            fileTypeView.setSelected(true);
            TextView folderView = convertView.findViewById(R.id.folder);
            folderView.setText(Utils.FileSystem.GetReadablePathFromUri(ManageFileTypesActivity.this, item.getUri(), false));
            // The first time a row view is bound, its normal text colors are stored in the tag, so
            // a recycled row that showed the error color can get them back in the else branch.
            if (folderView.getTag() == null) {
                folderView.setTag(folderView.getTextColors());
            }

            if (!item.isAccessible()) {
                CharSequence folderPathTitle = folderView.getText().toString();
                folderView.setText(String.format("%s (%s)", folderPathTitle, getString(R.string.err_permissions)));
                folderView.setTextColor(UtilsCommon.getColorByAttributeId(ManageFileTypesActivity.this, R.attr.colorError));
            } else {
                folderView.setTextColor((ColorStateList) folderView.getTag());
            }
            folderView.setSelected(true);

            String iconId = "ic_format"; // ic_format1 - ic_format5
            // Cycles five icons by position: position 0 gives ic_format1, 4 gives ic_format5, and
            // 5 wraps back to ic_format1.
            iconId += (position % 5 + 1);
            ImageView icon = convertView.findViewById(R.id.icon);
            Resources resources = getResources();
            // The drawable is looked up by name at runtime; getIdentifier returns 0 when no
            // resource has that name.
            final int icId = resources.getIdentifier(iconId, "drawable", getPackageName());
            icon.setImageResource(icId);

            // Listeners are set again on each bind so a recycled row acts on the item it now
            // shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editOrCreateNewCategory(item);
                }
            });

            ImageButton removeBtn = convertView.findViewById(R.id.remove);
            // The null check lets a row layout without a remove button still bind.
            if (removeBtn != null) {
                removeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UtilsCommon.Dialog.showYesNoAlert(ManageFileTypesActivity.this,
                                getString(R.string.dlg_delete_file_title),
                                getString(R.string.dlg_delete_saving_path),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SQLiteController controller = SQLiteController.getInstance();
                                        // position is the one captured when the row was bound; if
                                        // the list has since shrunk below it, nothing is removed,
                                        // but the list is still reloaded.
                                        if(items.size() > position) {
                                            controller.RemoveFileTypeCategory(items.get(position));
                                        }
                                        // Reloads from the database and notifies through the
                                        // activity's adapter field, which is this adapter while it
                                        // is the one shown.
                                        items = controller.GetAllFileTypeCategories();
                                        adapter.notifyDataSetChanged();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }
                                });
                    }
                });
            }

            return convertView;
        }
    }
}
