/*
 * Robolectric tests of how the app reads the test MediaStore. The first test records each change
 * event of the content manager as text, through a dynamic proxy of the listener interface. It then
 * drives image paging and waits on the main looper until the expected number of events has
 * arrived, so the order of the loads matters. The second test checks the file type for a path in
 * two places: the callback handler's library value and the list item model's own enum.
 */
package com.zalrodor.common.filehelper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.connectionhelper.CallbackHandler;
import com.zalrodor.catchapp.interfaces.ICMMediaStoreCollectionChanged;
import com.zalrodor.catchapp.models.RemoteListViewItem;
import com.zalrodor.catchapp.tools.ContentManager;
import com.zalrodor.common.filehelper.enums.FileType;
import com.zalrodor.connectionlib.enums.EFileType;
import com.zalrodor.connectionlib.models.FSItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.App;
import testsupport.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreRulesTest {

    /** Pages of 60, newest first; a page already held is not asked again; an undated row is left out; offset 0 reloads. */
    @Test
    public void contentManagerPagesImages() throws Exception {
        FakeMediaStore store = App.mediaStore();
        // A row with modified time 0. The final event list shows only 61 rows are ever loaded (60
        // + 1), so this row is never counted.
        App.addImage(store, "undated.jpg", new byte[]{0}, 0);
        // Modified seconds run 1001 to 1061, so newest first puts img61 at index 0 and img1 at
        // index 60.
        for (int i = 1; i <= 61; i++) App.addImage(store, "img" + i + ".jpg", new byte[]{1}, 1000 + i);
        ContentManager manager = CatchApplication.getContentManager();
        List<String> events = new ArrayList<>();
        // Each call is recorded as its name plus its arguments, e.g. "onRangeAdded[0, 60]". A call
        // without arguments gets null args and records only its name, e.g. "onNothingChanged".
        manager.addImageChangedHandler((ICMMediaStoreCollectionChanged) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ICMMediaStoreCollectionChanged.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }));
        Context context = RuntimeEnvironment.getApplication();

        manager.tryLoadImagesAsync(context, 0);
        App.waitUntil("first page", () -> events.size() == 2);
        assertEquals("img61.jpg", manager.getImages().get(0).getName());
        // Offset 30 lies inside the page already held, so it raises no event. The next wait
        // expects only one more event, the one from offset 60.
        manager.tryLoadImagesAsync(context, 30);
        manager.tryLoadImagesAsync(context, 60);
        App.waitUntil("second page", () -> events.size() == 3);
        assertEquals("img1.jpg", manager.getImages().get(60).getName());
        // Offset 61 is past the last of the 61 dated rows, so the page is empty and only
        // onNothingChanged follows.
        manager.tryLoadImagesAsync(context, 61);
        App.waitUntil("empty page", () -> events.size() == 4);
        // Offset 0 again drops all 61 held rows and loads the first 60, which is two events and
        // six in total.
        manager.tryLoadImagesAsync(context, 0);
        App.waitUntil("reload", () -> events.size() == 6);
        assertEquals(Arrays.asList("onRangeRemoved[0, 0]", "onRangeAdded[0, 60]", "onRangeAdded[60, 1]", "onNothingChanged",
                "onRangeRemoved[0, 61]", "onRangeAdded[0, 60]"), events);
    }

    /** What the library is told of a path: the provider's MIME type first, else the name's extension; text counts as other. */
    @Test
    public void fileTypeOfNameOrMimeType() throws Exception {
        // The name says audio but the inserted row's MIME type is image/jpeg; the image result
        // shows the provider's type wins.
        Uri image = App.addImage(App.mediaStore(), "cover.mp3", new byte[]{1}, 1000);
        CallbackHandler handler = CatchApplication.getCallbackHandler();
        assertEquals(EFileType.ftImage.getValue(), handler.GetFileType(image.toString()));
        // Upper-case "MP3" still gives audio, so the extension is matched regardless of case.
        assertEquals(EFileType.ftAudio.getValue(), handler.GetFileType("file:///sdcard/Music/song.MP3"));
        assertEquals(EFileType.ftVideo.getValue(), handler.GetFileType("file:///sdcard/clip.mp4"));
        assertEquals(EFileType.ftOther.getValue(), handler.GetFileType("file:///sdcard/notes.txt"));
        assertEquals(EFileType.ftOther.getValue(), handler.GetFileType("file:///sdcard/README"));
        // For the list item model, the same ".txt" name is TEXT, while the library value above is
        // ftOther.
        assertEquals(FileType.TEXT, new RemoteListViewItem(new FSItem("notes.txt", "/notes.txt", "notes.txt", "/notes.txt", 0, 1, false)).getFileType());
    }
}
