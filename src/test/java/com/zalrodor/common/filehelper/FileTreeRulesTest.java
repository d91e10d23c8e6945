package com.zalrodor.common.filehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.filehelper.enums.FileActionResult;
import com.zalrodor.common.filehelper.interfaces.IFileChangedHandler;
import com.zalrodor.common.filehelper.models.FileActionResultInfo;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.interfaces.global.IFile;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.ReadResult;
import com.zalrodor.connectionlib.models.SaveTo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.FakeDocs;

@RunWith(RobolectricTestRunner.class)
public class FileTreeRulesTest {

    /** A folder is sent as every file below it and every empty folder, each with its path from the folder on; alike for file:// and a granted tree. */
    @Test
    public void folderTreeIsListedWithPathsFromTheFolder() throws Exception {
        FakeDocs.register();
        File top = new File(FakeDocs.base(), "top");
        FakeDocs.write("top/a.txt", "a");
        FakeDocs.write("top/sub/b.txt", "bb");
        new File(top, "sub/empty").mkdirs();
        new File(FakeDocs.base(), "bare").mkdirs();
        List<String> expected = Arrays.asList("a.txt top/a.txt 1", "b.txt top/sub/b.txt 2", "empty top/sub/empty 0 folder");
        assertEquals(expected, sent(Uri.fromFile(top)));
        assertEquals(expected, sent(FakeDocs.tree("top")));
        // An empty folder goes as itself; what isn't there, not at all.
        assertEquals(Arrays.asList("bare bare 0 folder"), sent(FakeDocs.tree("bare")));
        assertEquals(Arrays.asList(), sent(Uri.fromFile(new File(top, "gone"))));
    }

    private static List<String> sent(Uri folder) {
        int taskId = CoreUtils.GenerateTaskId();
        Utils.SendFiles("peer", null, taskId, new SaveTo("", "", "", "", null), new String[]{folder.toString()}, true);
        List<String> items = new ArrayList<>();
        List<FSItem> all = CatchApplication.getApplication().getTaskToThrowById(taskId).getAllFSItems();
        for (FSItem item : all != null ? all : new ArrayList<FSItem>()) {
            items.add(item.getName() + " " + item.getRelPathWithFilename() + " " + item.getSize() + (item.isFolder() ? " folder" : ""));
        }
        items.sort(null);
        return items;
    }

    /** Renames, moves and deletes give the results their callers check, and tell the content manager of each change; the library's file writes, appends and reads. */
    @Test
    public void renameMoveAndDeleteReportTheirResults() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FakeDocs.register();
        List<String> events = new ArrayList<>();
        CatchApplication.getContentManager().addFileChangedHandler(new IFileChangedHandler() {
            @Override
            public void onFileRemoved(Uri uri) {
                events.add("removed " + uri.getLastPathSegment());
            }

            @Override
            public void onFileChanged(Uri oldUri, Uri newUri) {
                events.add("changed " + oldUri.getLastPathSegment() + " " + newUri.getLastPathSegment());
            }
        });
        File folder = new File(context.getFilesDir(), "box");
        File x = write(new File(folder, "x.txt"), "x");
        write(new File(folder, "y.txt"), "y");

        // A taken name fails and leaves both files; a free one renames.
        assertEquals(FileActionResult.FAIL, FilesObserver.rename(context, null, Uri.fromFile(x), "y.txt", null).result);
        assertEquals("x", read(x));
        FileActionResultInfo renamed = FilesObserver.rename(context, null, Uri.fromFile(x), "z.txt", null);
        assertEquals(FileActionResult.SUCCESS, renamed.result);
        assertEquals(Uri.fromFile(new File(folder, "z.txt")), renamed.bundle.getParcelable("newUri"));
        FakeDocs.write("Docs/n.txt", "n");
        Uri n = FilesObserver.appendPath(FakeDocs.tree("Docs"), "n.txt");
        assertEquals(FilesObserver.appendPath(FakeDocs.tree("Docs"), "m.txt"), FilesObserver.rename(context, null, n, "m.txt", null).bundle.getParcelable("newUri"));

        // The library writes a received file into the temp folder, resumes it, reads it back from a position, then
        // moves it into a granted folder; the temp file is then gone and can't be read or moved again.
        String temp = Uri.fromFile(new File(context.getCacheDir(), "temp/part.tmp")).toString();
        IFile file = CatchApplication.getCallbackHandler().GetFile();
        assertTrue(file.Open(temp, false, false) && file.Write("da".getBytes(), 2) && file.Close());
        // Only the given count of a longer buffer is written, and a file being written is not reopened by a seek.
        assertTrue(file.Open(temp, false, false) && file.Write("da!!".getBytes(), 2) && !file.Seek(1) && file.Close());
        assertTrue(file.Open(temp, false, true) && file.Write("ta".getBytes(), 2) && file.Close());
        assertTrue(file.Open(temp, true, false) && file.Seek(1));
        ReadResult read = file.Read(10);
        assertEquals("ata", new String(read.getBuffer(), 0, (int) read.getBytesRead()));
        assertEquals(0, file.Read(10).getBytesRead());
        assertTrue(file.Close());
        Uri target = FilesObserver.appendPath(FakeDocs.tree("Docs"), "got.txt");
        assertTrue(CatchApplication.getCallbackHandler().FileRename(temp, target.toString()));
        assertEquals("data", read(new File(FakeDocs.base(), "Docs/got.txt")));
        assertFalse(CatchApplication.getCallbackHandler().FileRename(temp, target.toString()));
        file.Open(temp, true, false);
        assertEquals(DTError.FSERR_NO_ACCESS_TO_FILE, file.Read(10).getError());

        // A folder goes with its content; what's gone can't be deleted again.
        assertEquals(FileActionResult.SUCCESS, FilesObserver.delete(context, null, Uri.fromFile(folder)));
        assertFalse(folder.exists());
        assertEquals(FileActionResult.FAIL, FilesObserver.delete(context, null, Uri.fromFile(folder)));
        assertEquals(FileActionResult.SUCCESS, FilesObserver.delete(context, null, target));
        assertEquals(FileActionResult.FAIL, FilesObserver.delete(context, null, target));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(Arrays.asList("changed x.txt z.txt", "changed primary:Docs/n.txt primary:Docs/m.txt",
                "changed part.tmp primary:Docs/got.txt", "removed box", "removed primary:Docs/got.txt"), events);
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()));
    }
}
