/*
 * Robolectric tests of file type categories: how they are listed, edited, taken over and deleted
 * in settings, and where a received file is saved as a result. The list screen is opened through
 * the drawer; the editor it starts for a result is built separately from the peeked intent, and
 * save hands the editor's result code back to the list. Categories can also be written straight to
 * the database with category. arrives asks the application's callback handler where a named file
 * would be saved, and inSandbox trims that path to start at the sandbox folder, so routing rules
 * are checked without any transfer. The last test covers choosing a custom default folder at first
 * start.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.MainActivity;
import com.zalrodor.catchapp.activities.ManageFileTypeCategoryActivity;
import com.zalrodor.catchapp.activities.ManageFileTypesActivity;
import com.zalrodor.catchapp.activities.base.SelectDefaultAppDirectoryActivity;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.FileTypeCategoryRuleType;
import com.zalrodor.catchapp.models.FileTypeCategory;
import com.zalrodor.catchapp.models.FileTypeCategoryRule;
import com.zalrodor.catchapp.tools.FileManager;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.connectionlib.models.SaveTo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.Launcher;
import testsupport.App;
import testsupport.FakeDocs;

@RunWith(RobolectricTestRunner.class)
public class FileTypesJobsTest {

    /** The sandbox ("App folder"), the "others" folder of a first start with the default folder. */
    private static final String SANDBOX = "Catch!";

    /** Settings → file types, as a person gets there. */
    private static Activity fileTypes(Activity main) throws Exception {
        Activity settings = App.drawer(main, R.id.settings);
        // The file types screen is reached through the R.id.savingFolders entry of settings.
        settings.findViewById(R.id.savingFolders).findViewById(R.id.root).performClick();
        Activity types = App.next();
        assertEquals(ManageFileTypesActivity.class, types.getClass());
        return types;
    }

    /** The list as a person reads it: each row's name and folder, the "others" row last. */
    private static List<String> rows(Activity types) {
        ListView list = types.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // row builds each view fresh from the adapter, so the texts are what the adapter binds
            // now.
            View row = row(types, i);
            rows.add(((TextView) row.findViewById(R.id.filetype)).getText() + " | " + ((TextView) row.findViewById(R.id.folder)).getText());
        }
        return rows;
    }

    private static View row(Activity types, int i) {
        ListView list = types.findViewById(R.id.list);
        return list.getAdapter().getView(i, null, list);
    }

    /** The editor the list opened (the FAB or a row). */
    private static Activity editor(Activity types) {
        // The intent is only peeked, so it stays queued for save to take once the editor closes;
        // the editor runs as its own activity built from that intent.
        Intent intent = shadowOf(types).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ManageFileTypeCategoryActivity.class, intent).setup().get();
    }

    /** The editor's OK; once it closes, the list gets its result as from Android. */
    private static void save(Activity types, Activity editor) {
        editor.findViewById(R.id.btnSave).performClick();
        App.idle();
        // The result is delivered only when the editor closes; a refused save leaves the editor
        // open and the intent still queued, so a later save of the same editor delivers it.
        if (editor.isFinishing()) {
            shadowOf(types).receiveResult(shadowOf(types).getNextStartedActivityForResult().intent, shadowOf(editor).getResultCode(), null);
        }
    }

    private static View field(Activity editor, int position, int id) {
        RecyclerView list = editor.findViewById(R.id.recyclerView);
        // View holders exist only for laid-out positions, hence the scroll and idle before the
        // lookup; position 0 holds the name and folder, then one position per rule, and the last
        // is the add footer.
        list.scrollToPosition(position);
        App.idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void type(Activity editor, int position, int id, String text) {
        EditText field = (EditText) field(editor, position, id);
        field.requestFocus();
        field.setText(text);
    }

    private static void addRule(Activity editor, String extension) {
        RecyclerView list = editor.findViewById(R.id.recyclerView);
        // After add, a new rule takes the footer's position and the footer moves down, so typing
        // at that same position fills the new rule: with the name at 0 and pdf at 1, the footer is
        // 2, epub goes to 2 and the footer to 3.
        int footer = list.getAdapter().getItemCount() - 1;
        field(editor, footer, R.id.add).performClick();
        App.idle();
        type(editor, footer, R.id.value, extension);
    }

    private static void tapRow(RecyclerView list, String name) {
        App.idle();
        // Rows are matched on R.id.name by exact, case-sensitive text; each position is scrolled
        // into view first, and a missing name fails the test.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            App.idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView text = row.findViewById(R.id.name);
            if (text != null && name.contentEquals(text.getText())) {
                row.performClick();
                App.idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Where a file that arrives with this name is put: what the library gets from PrepareFullPath for a task with no target folder. */
    private static String arrives(String name) {
        // The path is decoded with Uri.decode before comparing, so a path in a document tree ends
        // in text like "primary:Catch/Documents/cv.pdf", as the last test checks.
        return Uri.decode(CatchApplication.getCallbackHandler().PrepareFullPath("peer", name, new SaveTo("", "", "", "", 0), 0, 1, true).getSavedFullPath());
    }

    /** The part of the saved path from the sandbox on. */
    private static String inSandbox(String name) {
        String saved = arrives(name);
        // Cuts from the first "Catch!": "…/Catch!/Books/novel.epub" gives
        // "Catch!/Books/novel.epub"; a path without it makes substring throw.
        return saved.substring(saved.indexOf(SANDBOX));
    }

    @Test
    public void categoriesAreListedEditedTakenOverAndDeleted() throws Exception {
        Activity types = fileTypes(App.startToMain());
        // The Books folder is made before the editor opens so the folder browser lists it under
        // App folder.
        new File(FileManager.GetSandboxDir().getPath(), "Books").mkdirs();
        // A first start has only the "others" row, saving in the sandbox shown as "App folder".
        assertEquals(List.of("Others | App folder"), rows(types));

        // A new category: name, a folder picked in the folder browser, two extension rules.
        types.findViewById(R.id.fab).performClick();
        Activity editor = editor(types);
        type(editor, 0, R.id.name, "Books");
        field(editor, 0, R.id.savePath).performClick();
        App.idle();
        // The folder browser sits in the editor's container; tapping App folder, then Books, then
        // select fills the save path.
        RecyclerView folders = editor.findViewById(R.id.container).findViewById(R.id.recyclerView);
        tapRow(folders, "App folder");
        tapRow(folders, "Books");
        editor.findViewById(R.id.btnSelect).performClick();
        App.idle();
        assertEquals("App folder/Books", ((TextView) field(editor, 0, R.id.savePath)).getText().toString());
        // Position 1 is the first rule row; epub is added as a second rule at position 2.
        type(editor, 1, R.id.value, "pdf");
        addRule(editor, "epub");
        save(types, editor);
        assertEquals(List.of("Books | App folder/Books", "Others | App folder"), rows(types));
        // Received files follow the rules; other files go to the "others" folder.
        assertEquals("Catch!/Books/novel.epub", inSandbox("novel.epub"));
        assertEquals("Catch!/Books/paper.pdf", inSandbox("paper.pdf"));
        assertEquals("Catch!/song.mp3", inSandbox("song.mp3"));

        // Edit: the editor shows the category; a new name is saved.
        row(types, 0).performClick();
        editor = editor(types);
        assertEquals("Books", ((TextView) field(editor, 0, R.id.name)).getText().toString());
        // The editor loads the saved rules back, epub at position 2 after pdf.
        assertEquals("epub", ((TextView) field(editor, 2, R.id.value)).getText().toString());
        type(editor, 0, R.id.name, "Library");
        save(types, editor);
        assertEquals(List.of("Library | App folder/Books", "Others | App folder"), rows(types));

        // A new category with a rule another one has takes it over.
        types.findViewById(R.id.fab).performClick();
        editor = editor(types);
        type(editor, 0, R.id.name, "Papers");
        // "PDF" in capitals takes the pdf rule from Library, so the match ignores case; Papers has
        // no folder picked and shows App folder, so paper.pdf now lands at the sandbox root while
        // epub stays in Books.
        type(editor, 1, R.id.value, "PDF");
        save(types, editor);
        assertEquals(List.of("Library | App folder/Books", "Papers | App folder", "Others | App folder"), rows(types));
        assertEquals("Catch!/paper.pdf", inSandbox("paper.pdf"));
        assertEquals("Catch!/Books/novel.epub", inSandbox("novel.epub"));

        // Delete, after a yes.
        row(types, 1).findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(List.of("Library | App folder/Books", "Others | App folder"), rows(types));

        // The "others" row opens the default folder's choice.
        row(types, 1).performClick();
        assertEquals(SelectDefaultAppDirectoryActivity.class, Class.forName(shadowOf(types).getNextStartedActivityForResult().intent.getComponent().getClassName()));
    }

    /**
     * Writes a category with one rule straight to the database, its folder a subfolder of the
     * sandbox, without going through the editor.
     */
    private static void category(String name, String folder, FileTypeCategoryRuleType type, String value) {
        FileTypeCategory category = new FileTypeCategory();
        category.setName(name);
        category.setUri(Uri.fromFile(new File(FileManager.GetSandboxDir().getPath(), folder)));
        category.setRules(new ArrayList<>(List.of(new FileTypeCategoryRule(type, value))));
        SQLiteController.getInstance().AddFileTypeCategory(category);
    }

    @Test
    public void aFileGoesByExtensionThenExactMimeThenWildcardMimeElseToOthers() throws Exception {
        App.startToMain();
        category("Photos", "Photos", FileTypeCategoryRuleType.MIME_TYPE, "image/*");
        category("Jpegs", "Jpegs", FileTypeCategoryRuleType.MIME_TYPE, "image/jpeg");
        category("Camera", "Camera", FileTypeCategoryRuleType.EXTENSION, "JPG");
        // Extension beats MIME: "JPG" catches a.jpg though both image rules match it too, and the
        // extension comparison ignores case.
        assertEquals("Catch!/Camera/a.jpg", inSandbox("a.jpg"));
        assertEquals("Catch!/Jpegs/a.jpeg", inSandbox("a.jpeg"));
        assertEquals("Catch!/Photos/a.png", inSandbox("a.png"));
        // A name with a folder keeps it under the category's folder: trip/a.png goes to
        // Photos/trip.
        assertEquals("Catch!/Photos/trip/a.png", inSandbox("trip/a.png"));
        // A file matching no rule, or with no extension at all, goes to the sandbox root.
        assertEquals("Catch!/a.zip", inSandbox("a.zip"));
        assertEquals("Catch!/notes", inSandbox("notes"));
    }

    @Test
    public void theEditorRefusesBadNamesAndRulesAndDropsACategoryLeftEmpty() throws Exception {
        Activity types = fileTypes(App.startToMain());
        category("Music", "Music", FileTypeCategoryRuleType.EXTENSION, "mp3");
        types.findViewById(R.id.fab).performClick();
        Activity editor = editor(types);
        // "others" clashes with the others row and "MUSIC" with Music, so names are compared
        // without case; each keeps the editor open with the same error.
        for (String name : new String[]{"others", "MUSIC"}) {
            type(editor, 0, R.id.name, name);
            type(editor, 1, R.id.value, "mp3");
            save(types, editor);
            assertFalse(name, editor.isFinishing());
            assertEquals("A category with this name already exists.", String.valueOf(((TextInputLayout) field(editor, 0, R.id.nameLayout)).getError()));
        }
        type(editor, 0, R.id.name, "Songs");
        // A rule with a leading dot is refused and the editor stays open.
        type(editor, 1, R.id.value, ".mp3");
        save(types, editor);
        assertFalse(editor.isFinishing());
        type(editor, 1, R.id.value, "mp3");
        // Saving mp3 takes the rule from Music, and a category left with no rules is deleted.
        save(types, editor);
        // Music had only this rule: it is gone.
        assertEquals(List.of("Songs | App folder", "Others | App folder"), rows(types));
    }

    @Test
    public void defaultSaveFolderCustomAtTheFirstStartThenDefault() throws Exception {
        FakeDocs.register();
        // FakeDocs is registered and a Catch folder made under its base before the first start, so
        // the tree picker can return it.
        new File(FakeDocs.base(), "Catch").mkdirs();
        Activity folder = App.startToFolderChoice();
        assertEquals(SelectDefaultAppDirectoryActivity.class, folder.getClass());
        // The first start stops at the folder choice with the default option checked.
        assertTrue(((RadioButton) folder.findViewById(R.id.rbtnDefault)).isChecked());

        // Custom: the picker opens; cancelled, the choice falls back to the default.
        ((RadioButton) folder.findViewById(R.id.rbtnCustom)).setChecked(true);
        // Choosing custom disables Next and starts the document tree picker for a result.
        assertFalse(folder.findViewById(R.id.nextBtn).isEnabled());
        Intent picker = shadowOf(folder).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(folder).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // A cancelled pick puts the choice back to default.
        assertTrue(((RadioButton) folder.findViewById(R.id.rbtnDefault)).isChecked());

        // Custom again, a folder picked: Next saves it and makes the default categories in it.
        ((RadioButton) folder.findViewById(R.id.rbtnCustom)).setChecked(true);
        picker = shadowOf(folder).getNextStartedActivityForResult().intent;
        Uri tree = FakeDocs.tree("Catch");
        shadowOf(folder).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals("Internal storage/Catch", ((TextView) folder.findViewById(R.id.selectedPath)).getText().toString());
        // Launcher.tap presses nextBtn and returns the activity that follows, here the main
        // screen.
        Activity main = Launcher.tap(folder, "nextBtn");
        assertEquals(MainActivity.class, main.getClass());
        Activity types = fileTypes(main);
        // Next made the four default categories in subfolders of the picked tree, with the tree
        // itself as the others folder.
        assertEquals(List.of("Pictures | Internal storage/Catch/Pictures", "Video | Internal storage/Catch/Movies", "Music | Internal storage/Catch/Music",
                "Documents | Internal storage/Catch/Documents", "Others | Internal storage/Catch"), rows(types));
        assertTrue(arrives("cv.pdf").endsWith("primary:Catch/Documents/cv.pdf"));
        // A file matching no rule, a.bin, lands at the root of the picked tree.
        assertTrue(arrives("a.bin").endsWith("primary:Catch/a.bin"));

        // Later, from the "others" row: back to the default folder; the screen only closes.
        row(types, 4).performClick();
        // The others row is at index 4; the folder screen opens with custom checked, matching the
        // choice made at the start.
        folder = App.next();
        assertTrue(((RadioButton) folder.findViewById(R.id.rbtnCustom)).isChecked());
        ((RadioButton) folder.findViewById(R.id.rbtnDefault)).setChecked(true);
        folder.findViewById(R.id.nextBtn).performClick();
        // Going back to default only closes the screen: no activity is started, the others folder
        // is the sandbox again, and unmatched files land there.
        assertTrue(folder.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertEquals(FileManager.GetSandboxDir(), Settings.getOtherFormatsSavingPath(folder));
        assertEquals("Catch!/a.bin", inSandbox("a.bin"));
    }
}
