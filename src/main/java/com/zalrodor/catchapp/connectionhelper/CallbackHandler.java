/*
 * Connects the connection library to the Android app. The library calls the IEventHandler methods
 * here to ask for save paths, folders, authorization states, settings, readers and thumbnails, and
 * to report discovery, transfer, browsing and backup events. Most event methods pass the event on
 * to the listener lists that the app registers through the add and remove pairs near the end; each
 * loop holds that list's own monitor. Requests from a peer (content, removal, new folder, rename,
 * download, categories) mostly run on new threads and answer through
 * CatchApplication.getConnectionLibHandler(). State shared between methods includes the receiving
 * task ids marked for MediaStore import, the deletions waiting for user confirmation, and the
 * service-running flag. InitLib starts the library at most once per init flag and then matches
 * backup tasks with JobScheduler jobs.
 */
package com.zalrodor.catchapp.connectionhelper;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.activities.MainActivity;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.DeviceTrustGroup;
import com.zalrodor.catchapp.enums.ItemThrowStatus;
import com.zalrodor.catchapp.models.ItemThrowResult;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.models.TaskToThrow;
import com.zalrodor.catchapp.services.MightyService;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.catchapp.tools.AppRaterV2;
import com.zalrodor.catchapp.tools.BackupTasksHelper;
import com.zalrodor.catchapp.tools.ConnectionLibStatus;
import com.zalrodor.catchapp.tools.FileManager;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.catchapp.tools.StatisticsHelper;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.filehelper.enums.FileActionResult;
import com.zalrodor.common.filehelper.models.DeleteFileInfo;
import com.zalrodor.common.filehelper.models.FileActionResultInfo;
import com.zalrodor.common.filehelper.models.ImageAlbumInfo;
import com.zalrodor.common.filehelper.models.items.FileItem;
import com.zalrodor.common.filehelper.models.items.GalleryItem;
import com.zalrodor.common.filehelper.models.items.base.BaseItem;
import com.zalrodor.common.filehelper.tools.FileHelperUtils;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.common.network.interfaces.INetworkConnectedListener;
import com.zalrodor.common.network.receivers.NetworkStateReceiver;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.FileReader;
import com.zalrodor.connectionlib.database.BackupDBReader;
import com.zalrodor.connectionlib.database.IBackupDBReader;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.AuthType;
import com.zalrodor.connectionlib.enums.BackupTaskChangingEvent;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.DTWarning;
import com.zalrodor.connectionlib.enums.DeviceType;
import com.zalrodor.connectionlib.enums.EFileType;
import com.zalrodor.connectionlib.interfaces.IAllCategoriesFound;
import com.zalrodor.connectionlib.interfaces.IBackupExecutionEvents;
import com.zalrodor.connectionlib.interfaces.IBackupProgressHandler;
import com.zalrodor.connectionlib.interfaces.IBackupRequestHandler;
import com.zalrodor.connectionlib.interfaces.IBackupResponseHandler;
import com.zalrodor.connectionlib.interfaces.IBackupTaskChangedHandler;
import com.zalrodor.connectionlib.interfaces.IBrowseDownloadHandler;
import com.zalrodor.connectionlib.interfaces.IBrowseRequestHandler;
import com.zalrodor.connectionlib.interfaces.IBrowseResponseHandler;
import com.zalrodor.connectionlib.interfaces.ICategoryFound;
import com.zalrodor.connectionlib.interfaces.IFileStreamResponseHandler;
import com.zalrodor.connectionlib.interfaces.IOpenRemoteFile;
import com.zalrodor.connectionlib.interfaces.IThumbnailGot;
import com.zalrodor.connectionlib.interfaces.global.IContentFound;
import com.zalrodor.connectionlib.interfaces.global.IDeviceFound;
import com.zalrodor.connectionlib.interfaces.global.IEventHandler;
import com.zalrodor.connectionlib.interfaces.global.IFile;
import com.zalrodor.connectionlib.interfaces.global.IFileSendingFinished;
import com.zalrodor.connectionlib.interfaces.global.IFileTransfer;
import com.zalrodor.connectionlib.interfaces.global.ITaskSendingFinished;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.CreateFolderInfo;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.FTBackupList;
import com.zalrodor.connectionlib.models.FTFSCategory;
import com.zalrodor.connectionlib.models.FTFSList;
import com.zalrodor.connectionlib.models.FileFormat;
import com.zalrodor.connectionlib.models.FullPathInfo;
import com.zalrodor.connectionlib.models.SaveTo;
import com.zalrodor.connectionlib.models.SendingTask;
import com.zalrodor.connectionlib.models.TaskIdent;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * <h1>Handler</h1>
 * Хэндлер, хранящий все handler-ы событий и вызывающий у них функции.
 */
public class CallbackHandler implements IEventHandler, INetworkConnectedListener {
    final public static String TAG = "CallbackHelper.java";

    /**
     * This class only reads the flag. The receiving-start, browse-start and backup-start hooks
     * call initializeMightyService while it is false, and initializeMightyService polls it while
     * waiting for the service to come up.
     */
    public boolean isMightyServiceRunning = false;

    /**
     * Список ид тасков, принятые файлы которых нужно импортировать в MediaStore
     */
    private final List<Integer> tasksToImportToMediaStore = Collections.synchronizedList(new ArrayList<>());

    /**
     * Массив с handler-ами события DeviceFound(device found / not found)
     */
    private final List<IDeviceFound> deviceFoundHandlers = Collections.synchronizedList(new LinkedList<>());
    /**
     * Массив с handler-ами событий передачи файла
     */
    private final List<IFileTransfer> fileTransferHandlers = Collections.synchronizedList(new LinkedList<>());
    /**
     * Массив с handler-ами для события завершения отправки файла
     */
    private final List<IFileSendingFinished> fileSendingFinishedHandlers = Collections.synchronizedList(new LinkedList<>());
    /**
     * Массив с handler-ами для события завершения передачи таска
     */
    private final List<ITaskSendingFinished> taskSendingFinishedHandlers = Collections.synchronizedList(new LinkedList<>());
    /**
     * Массив с handler-ами событий просмотра файлов
     */
    private final List<IBrowseRequestHandler> browseRequestHandlers = Collections.synchronizedList(new LinkedList<>());
    /**
     * Массив с handler-ами событий просмотра файлов
     */
    private final List<IBrowseResponseHandler> browseResponseHandlers = Collections.synchronizedList(new LinkedList<>());
    /**
     * Массив с handler-ами для начала и завершения отправки файлов по запросу на скачивание
     */
    private final List<IBrowseDownloadHandler> browseDownloadHandlers = Collections.synchronizedList(new LinkedList<>());

    /**
     * Массив для хранения информации об удаляемых файлах,чтобы определить момент удаления всех файлов из
     * одного албома
     */
    private List<DeleteRequestInfo> deleteRequestInfoList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Массив с handler-ами событий выполнения бэкапов
     */
    private final List<IBackupExecutionEvents> backupExecutionHandlers = Collections.synchronizedList(new LinkedList<>());
    /**
     * Массив с handler-ами событий запроса подзадачи во время создания таска бэкапа
     */
    private final List<IBackupRequestHandler> backupRequestHandlers = Collections.synchronizedList(new LinkedList<>());
    /**
     * Массив с handler-ами событий ответа на запрос о создания подзадачи для бэкапа
     */
    private final List<IBackupResponseHandler> backupResponseHandlers = Collections.synchronizedList(new LinkedList<>());
    /**
     * Массив с handler-ами событий TaskChanged
     */
    private final List<IBackupTaskChangedHandler> backupTaskChangedHandlers = Collections.synchronizedList(new LinkedList<>());

    /**
     * Массив с handler-ами для обновления прогресса задачи
     */
    private final Map<String,LinkedList<IBackupProgressHandler>> backupProgressHandlers = Collections.synchronizedMap(new HashMap<>());

    /**
     * Массив с handler-ами для события получения данных для стрима
     */
    private final List<IFileStreamResponseHandler> fileStreamResponseHandlers = Collections.synchronizedList(new LinkedList<>());
    /**
     * Массив с handler-ами для событий скачивания файла
     */
    private final List<IOpenRemoteFile> openRemoteFileHandlers = Collections.synchronizedList(new LinkedList<>());


    /**
     * Массив с handler-ами для события завершения генерации превью файла
     */
    private final List<IThumbnailGot> thumbnailGotHandlers = Collections.synchronizedList(new LinkedList<>());

    /**
     * Registers this object with the shared NetworkStateReceiver, so network changes reach
     * onConnected and onDisconnected; onConnected then announces this device again through
     * NotifyAboutMyself.
     */
    public void InitNetworkStateReceiver(Context context) {
        NetworkStateReceiver networkStateReceiver = NetworkStateReceiver.getInstance();
        networkStateReceiver.addListener(context, this);
    }

    @Override
    public long GetFileSize(String fullPath) {
        // A new FileManager is built for each call, and the path string is parsed as a Uri before
        // the size is read.
        FileManager fileManager = new FileManager(CatchApplication.getAppContext());
        return fileManager.GetFileSize(Uri.parse(fullPath));
    }

    /**
     * Decides where an incoming file is saved and where its partial data is kept, and returns null
     * if a document cannot be created. The steps are: optionally clean the relative path, pick the
     * output root, create the parent folder tree, pick a free name when validate is true, compare
     * the temp file with lastRecvByte to set the resume offset, create the document for SAF
     * folders, and fill FullPathInfo with the saved path, temp path, formatted path, name and a
     * warning that says whether the name or path was altered.
     */
    @Override
    public FullPathInfo PrepareFullPath(String devID, String path, SaveTo saveTo, long lastRecvByte, long taskID, boolean validate) {
        // The temp suffix joins the task id and the hash of the save root. The same name received
        // by different tasks, or into different roots, therefore gets separate partial files,
        // while a retry of the same task into the same root finds its partial file again. Example:
        // task 42 into a root whose path hash is -1234 gives the suffix ".tmp_42_-1234", which is
        // appended after the full file name.
        String tmpFileNamePart = ".tmp_" + taskID + "_" + saveTo.getPath().hashCode();
        FullPathInfo fullPathInfo = new FullPathInfo();

        // Преобразуем путь в валидный (удаляем недопустимые символы), чтобы система могла воспринять путь
        String destinationPath = (validate) ? Utils.FileSystem.ValidatePath(path) : path;
        Context appContext = CatchApplication.getAppContext();

        // The extension and the parent folders are both taken from destinationPath, so they
        // reflect the cleaned path when validate is true.
        String extension = FileHelperUtils.getFileExtension(destinationPath);
        String destinationParentFolders = Utils.FileSystem.GetParentFoldersFromRelativePath(destinationPath);
        Uri outputRoot;
        boolean isSaveRootReplaced = false;
        // The default target and the two fixed keys share one rule for choosing the root. A file
        // without subfolders goes to the per-extension location from GetSavePathForExtension. So
        // does any file while the other-formats path is still the sandbox directory. Otherwise the
        // whole relative tree goes under the other-formats path. Any other SaveTo path is used
        // directly as the root.
        if (saveTo.isDefault()
                || saveTo.getPath().equals("{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}")
                || saveTo.getPath().equals("{980606bb-4c3f-4802-ad79-651ec5838ec8}")) {
            // Если Other Formats Saving Path поменяно и это не внутр директория, то сохранить там
            if (destinationParentFolders.isEmpty() //если нет смещения
                    || Settings.getOtherFormatsSavingPath(appContext).equals(FileManager.GetSandboxDir()) //если путь других форматов - внутр. директория
            )
                outputRoot = Utils.GetSavePathForExtension(appContext, extension);
            else
                outputRoot = Settings.getOtherFormatsSavingPath(appContext);

            // isSaveRootReplaced is true whenever the chosen root differs from the other-formats
            // path. That is the per-extension branch, unless that location happens to equal it.
            // The flag later makes the method rebuild SaveTo around the real root.
            if (!outputRoot.equals(Settings.getOtherFormatsSavingPath(appContext))) {
                isSaveRootReplaced = true;
            }
        } else {
            outputRoot = Uri.parse(saveTo.getPath());
        }

        String fileName;
        // extensionWithDot is empty when the file has no extension, so rebuilt names such as
        // "notes (1)" get no trailing dot.
        String extensionWithDot = (extension != null) ? "." + extension : "";
        fileName = Utils.FileSystem.GetFileNameFromRelativePath(destinationPath);

        // A SAF tree Uri is first turned into its document Uri, and a plain Uri is used as it is.
        // The subfolders from destinationParentFolders are then created beneath it, and the Uri of
        // the deepest folder becomes the parent for the file.
        Uri parentFolderUri = FilesObserver.createFoldersTree(appContext,
                FilesObserver.isDocumentUri(outputRoot) ? FilesObserver.Document.getDocumentUriFromTree(outputRoot)
                        : outputRoot,
                destinationParentFolders, true);
        String newFileName = FileHelperUtils.getFileNameWithoutExtension(fileName);
        Uri initialFilePathUri = FilesObserver.appendPath(parentFolderUri, fileName);
        Uri newFilePathUri = initialFilePathUri;
        // The temp file always sits in the app temp directory, not next to the target. Its name is
        // the final file name plus the task and root suffix.
        Uri temporaryFilePathUri = FileManager.GetTempDir().buildUpon().appendPath(fileName + tmpFileNamePart).build();

        // While the target exists, the loop tries "name (1).ext", "name (2).ext" and so on under
        // the same parent. The temp path moves in step, so the partial file matches the chosen
        // name. Example: if "a.jpg" and "a (1).jpg" both exist, the loop stops at index 2 with "a
        // (2).jpg". With validate false the original name is kept even when a file already has it.
        if (validate) {
            // Подбираем свободное имя файла
            int index = 1;
            while (FilesObserver.isExists(appContext, newFilePathUri)) {
                newFileName = FileHelperUtils.getFileNameWithoutExtension(fileName) + " (" + index + ")";
                newFilePathUri = FilesObserver.appendPath(parentFolderUri, newFileName + extensionWithDot);
                temporaryFilePathUri = FileManager.GetTempDir().buildUpon().appendPath(newFileName + extensionWithDot + tmpFileNamePart).build();
                index++;
            }
        }
        // Resume check. A temp file no larger than the sender's lastRecvByte lets the transfer
        // continue from the temp file's size. A larger one cannot match what was sent, so it is
        // deleted and the offset is set to zero. Example: lastRecvByte 5000 with a 3000-byte temp
        // resumes at 3000, and an 8000-byte temp is deleted and resumes at 0. With no temp file,
        // the offset keeps FullPathInfo's default.
        BaseItem fileItem = FilesObserver.getItem(appContext, temporaryFilePathUri);

        if (fileItem != null) {
            if (fileItem.getSize() <= lastRecvByte) {
                fullPathInfo.setLastRecvByte(fileItem.getSize());
            } else if (fileItem.getSize() > lastRecvByte) {
                FilesObserver.delete(appContext, CatchApplication.getCurrentActivity(), temporaryFilePathUri);
                fullPathInfo.setLastRecvByte(0);
            }
        }
        // The dot is removed again because MimeTypeMap takes a bare extension. An unknown
        // extension gives an empty MIME type, which createDocument receives below.
        String extensionWithoutDot = extensionWithDot.replace(".", "");

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionWithoutDot);
        if (mimeType == null) {
            mimeType = "";
        }
        // Если корень сохранения был подменён, задаём путь категории для нового корня
        SaveTo newSaveTo = saveTo;
        // When the root was swapped, a SaveTo built on the actual root is used, so the formatted
        // path sent to the peer is computed against the folder the file really goes to. The
        // category path, parent formatted path and type are carried over unchanged.
        if (isSaveRootReplaced){
            newSaveTo = new SaveTo(outputRoot.toString(), saveTo.getCategoryPath(),
                    Utils.FileSystem.GetFormattedPath(saveTo.getCategoryPath(), outputRoot), saveTo.getParentFormattedPath(), saveTo.getType());
        }


        // In a SAF folder the file has to exist as a document before anything is written, so
        // createDocument is called with the chosen name. The Uri it returns replaces the one built
        // with appendPath and becomes the saved path. A thrown exception or a null result makes
        // the whole method return null.
        if (FilesObserver.isDocumentUri(parentFolderUri)) {
            try {
                newFilePathUri = DocumentsContract.createDocument(appContext.getContentResolver(), parentFolderUri, mimeType, newFileName + extensionWithDot);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if (newFilePathUri == null) return null;
        }

        fullPathInfo.setSavedFullPath(newFilePathUri.toString());
        fullPathInfo.setOutTempPath(temporaryFilePathUri.toString());
        fullPathInfo.setFormattedPath(Utils.FileSystem.GetFormattedPath(newSaveTo.getCategoryPath(), newFilePathUri));
        fullPathInfo.setFileName(newFileName + extensionWithDot);

        // The warning is DTWARN_SUCCESS only when neither name picking nor path cleaning changed
        // anything; a renamed duplicate or a cleaned path both give DTWARN_PATH_CHANGED. For
        // document folders, newFilePathUri comes from createDocument, so the equality check
        // compares against the provider's returned Uri.
        if (initialFilePathUri.equals(newFilePathUri) && path.equals(destinationPath)) {
            fullPathInfo.setDtwarning(DTWarning.DTWARN_SUCCESS.getValue());

        } else {
            fullPathInfo.setDtwarning(DTWarning.DTWARN_PATH_CHANGED.getValue());
        }

        return fullPathInfo;
    }

    /**
     * Creates a folder for the peer. The parent is parentPath, or the other-formats saving path
     * when parentPath is null, empty or one of the two fixed keys. A cleaned path that contains
     * "/" builds every missing level with createFoldersTree, for example "a/b" creates a and then
     * b; a single name uses createDirectory. The error is success exactly when a Uri came back.
     * The warning reports whether ValidatePath changed the requested path. The saved and formatted
     * paths are filled only on success.
     */
    @Override
    public CreateFolderInfo CreateFolder(String folderPath, String catPath, String parentPath) {
        Context appContext = CatchApplication.getAppContext();
        CreateFolderInfo createFolderInfo = new CreateFolderInfo();
        Uri parentFolderUri;
        Uri createdFolderUri = null;
        String path = Utils.FileSystem.ValidatePath(folderPath);
        // Если путь не задан, берем путь из настроек
        if (parentPath != null && !parentPath.isEmpty()
                && !parentPath.equals("{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}")
                && !parentPath.equals("{980606bb-4c3f-4802-ad79-651ec5838ec8}"))
            parentFolderUri = Uri.parse(parentPath);
        else
            parentFolderUri = Settings.getOtherFormatsSavingPath(appContext);
        if (path.contains("/")) {
            // Создаем дерево папок в указанной папке
            createdFolderUri = FilesObserver.CommonFileProvider.createFoldersTree(CatchApplication.getAppContext(), parentFolderUri, path, true);
        } else {
            // Создаем только указанную папку
            createdFolderUri = FilesObserver.CommonFileProvider.createDirectory(CatchApplication.getAppContext(), parentFolderUri, path);
        }
        createFolderInfo.setDTError((createdFolderUri != null ? DTError.DTERR_SUCCESS : DTError.DTERR_FAILED).getValue());
        createFolderInfo.setDTwarning(!folderPath.equals(path) ? DTWarning.DTWARN_PATH_CHANGED.getValue() : DTWarning.DTWARN_SUCCESS.getValue());
        if (createdFolderUri != null) {
            createFolderInfo.setSavedToPath(createdFolderUri.toString());
            createFolderInfo.setFormattedPath(Utils.FileSystem.GetFormattedPath("", createdFolderUri));
        }
        return createFolderInfo;
    }

    @Override
    public boolean CheckFolderAccess(String fullPath) {
        // Категории изображений и видео считаются доступными всегда
        if (fullPath.equals("{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}")
                || fullPath.equals("{980606bb-4c3f-4802-ad79-651ec5838ec8}")) {
            return true;
        } else if (fullPath.contains("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}")) {
            // Альбомы недоступны как папки
            return false;
        }
        // Paths that are neither fixed key nor album are judged only by whether
        // FilesObserver.getItem can resolve the Uri.
        BaseItem fileItem = FilesObserver.getItem(CatchApplication.getAppContext(), Uri.parse(fullPath));
        return fileItem != null;
    }

    @Override
    public boolean FileRename(String oldPath, String newPath) {
        Uri oldUri = Uri.parse(oldPath);
        Uri newUri = Uri.parse(newPath);

        // Rename is done as a move from the old Uri to the new one, and FilesObserver.move's
        // boolean result is returned unchanged.
        return FilesObserver.move(CatchApplication.getAppContext(), CatchApplication.getCurrentActivity(), oldUri, newUri);
    }

    @Override
    public void FileRemove(String fullPath) {
        // An empty path is ignored. For other paths the result of FilesObserver.delete is not
        // used, so the library gets no outcome from this call.
        if (fullPath.isEmpty()) return;
        Uri fileUri = Uri.parse(fullPath);
        FilesObserver.delete(CatchApplication.getAppContext(), CatchApplication.getCurrentActivity(), fileUri);
    }

    @Override
    public boolean CheckPathExists(String path) {
        BaseItem item = FilesObserver.getItem(CatchApplication.getAppContext(), Uri.parse(path));
        return item != null;
    }

    /**
     * Builds the backup list for the requested category keys. The first fixed key lists every
     * image and the second every video. The album key alone lists every image and then every
     * video, converted with both flags true, while a longer key containing it lists one album. The
     * combined key lists images then videos with flags false. Anything else is treated as a folder
     * Uri and expanded. The results of all categories are joined in request order, and an empty
     * total returns null rather than an empty list.
     */
    @Override
    public FTBackupList GetFileList(String[] categories) {
        FTBackupList ftBackupList = new FTBackupList();
        List<FSItem> categoryIndexes = new ArrayList<>();
        List<FSItem> alreadyAddedIndexes = null;

        for (String category : categories) {
            // The list is recreated for each category and added to categoryIndexes once at the end
            // of the loop body. A folder category that cannot be resolved skips that step through
            // continue, so it adds nothing.
            alreadyAddedIndexes = new ArrayList<>();
            if (category.equals("{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}")) {
                ArrayList<GalleryItem> items = FilesObserver.Media.getAllImages(CatchApplication.getAppContext(), 0, true);
                alreadyAddedIndexes = Utils.Convertor.GalleryItemsToFSItems(items, false, false);
            } else if (category.equals("{980606bb-4c3f-4802-ad79-651ec5838ec8}")) {
                ArrayList<GalleryItem> items = FilesObserver.Media.getAllVideos(CatchApplication.getAppContext(), 0, true);
                alreadyAddedIndexes = Utils.Convertor.GalleryItemsToFSItems(items, false, false);
            } else if (category.contains("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}")) {
                // An exact match means all media. A longer string that contains the album key
                // carries a bucket id, which GetAlbumBucketIdFromUri extracts, and only that album
                // is listed.
                if (category.equals("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}")) {
                    ArrayList<GalleryItem> images = FilesObserver.Media.getAllImages(CatchApplication.getAppContext(), 0, true);
                    if (images.size() != 0) {
                        for (GalleryItem image : images) {
                            alreadyAddedIndexes.add(Utils.Convertor.GalleryItemToFSItem(image, true, true));
                        }
                    }
                    ArrayList<GalleryItem> videos = FilesObserver.Media.getAllVideos(CatchApplication.getAppContext(), 0, true);
                    if (videos.size() != 0) {
                        for (GalleryItem video : videos) {
                            alreadyAddedIndexes.add(Utils.Convertor.GalleryItemToFSItem(video, true, true));
                        }
                    }
                } else {
                    ArrayList<GalleryItem> alreadyAddedIndex = FilesObserver.Media.getAllMediaInAlbum(CatchApplication.getAppContext(), Utils.GetAlbumBucketIdFromUri(category));
                    alreadyAddedIndexes = Utils.Convertor.GalleryItemsToFSItems(alreadyAddedIndex, true, true);
                }
            } else if (category.equals("{0950468e-6592-49b1-9708-7d1932276b84}")) {
                alreadyAddedIndexes = Utils.Convertor.GalleryItemsToFSItems(FilesObserver.Media.getAllImages(CatchApplication.getAppContext(), 0, true), false, false);
                List<FSItem> videos = Utils.Convertor.GalleryItemsToFSItems(FilesObserver.Media.getAllVideos(CatchApplication.getAppContext(), 0, true), false, false);
                alreadyAddedIndexes.addAll(videos);
            } else {
                Uri documentUri = Uri.parse(category);
                FileItem fileItem = FilesObserver.CommonFileProvider.getFileItem(CatchApplication.getAppContext(), documentUri);
                if (fileItem == null) {
                    continue;
                }
                List<FileItem> itemListChildren = FilesObserver.CommonFileProvider.getChildren(CatchApplication.getAppContext(), documentUri);
                List<FileItem> itemListChildrenRecursively;

                if (itemListChildren == null) {
                    continue;
                }
                // A folder with no direct children is listed as one entry for the folder itself. A
                // non-empty folder lists every descendant from getChildrenRecursively, each
                // converted together with the folder item and the category. If that walk returns
                // nothing, the folder itself is listed instead.
                if (itemListChildren.size() == 0) {
                    alreadyAddedIndexes.add(Utils.Convertor.FileItemToFSItem(fileItem, category));
                } else {
                    itemListChildrenRecursively = FilesObserver.CommonFileProvider.getChildrenRecursively(CatchApplication.getAppContext(), documentUri);
                    if (itemListChildrenRecursively.size() == 0) {
                        alreadyAddedIndexes.add(Utils.Convertor.FileItemToFSItem(fileItem, category));
                    } else {
                        for (FileItem f : itemListChildrenRecursively) {
                            alreadyAddedIndexes.add(Utils.Convertor.FileItemToFSItem(fileItem, f, category));
                        }
                    }
                }
            }
            categoryIndexes.addAll(alreadyAddedIndexes);
        }

        // Returns null instead of an empty FTBackupList when no category produced any item,
        // including when categories is empty.
        if (categoryIndexes.size() == 0)
            return null;

        ftBackupList.setBackupItems(categoryIndexes.toArray(new FSItem[categoryIndexes.size()]));
        return ftBackupList;
    }

    @Override
    public int RegSendingTask(String devID) {
        // The id is drawn from a new Random on each call and lies between 0 and Integer.MAX_VALUE
        // - 1; devID does not affect it.
        return new Random().nextInt(Integer.MAX_VALUE);
    }

    @Override
    public void UnRegSendingTask(String devID, int taskID) {
    }

    @Override
    public String GetFileName(String fullPath) {
        FileManager fileManager = new FileManager(CatchApplication.getAppContext());
        return fileManager.GetFileName(fullPath);
    }

    @Override
    public int GetFileType(String fullPath) {
        // The file helper's type is sent to the library through its numeric value via
        // EFileType.getById, with TEXT reported as OTHER first.
        com.zalrodor.common.filehelper.enums.FileType type = FileHelperUtils.getFileTypeForUri(CatchApplication.getAppContext(), Uri.parse(fullPath));
        if (type == com.zalrodor.common.filehelper.enums.FileType.TEXT) type = com.zalrodor.common.filehelper.enums.FileType.OTHER;
        return EFileType.getById(type.getValue()).getValue();
    }

    @Override
    public long GetStorageFreeSpace(String path) {
        // Reports Long.MAX_VALUE for every path without querying storage.
        return Long.MAX_VALUE;
    }

    @Override
    public String GetDeviceName() {
        return Settings.getDeviceName(CatchApplication.getAppContext());
    }

    /**
     * For transfer and browse, a warning is needed only while the stored state is neither
     * AUTHORIZED nor BLOCKED, for example ALWAYS_ASK. Sync backup never needs one, and an auth
     * type that matches none of the three always does.
     */
    @Override
    public boolean IsAuthorizeWarningNeeded(String devID, int authType) {
        if (AuthType.getById(authType) == AuthType.TRANSFER) {
            return SQLiteController.getInstance().GetTransferAuthStateForDevice(devID) != AuthState.AUTHORIZED &&
                    SQLiteController.getInstance().GetTransferAuthStateForDevice(devID) != AuthState.BLOCKED;
        } else if (AuthType.getById(authType) == AuthType.BROWSE) {
            return SQLiteController.getInstance().GetBrowseAuthStateForDevice(devID) != AuthState.AUTHORIZED &&
                    SQLiteController.getInstance().GetBrowseAuthStateForDevice(devID) != AuthState.BLOCKED;
        } else if (AuthType.getById(authType) == AuthType.SYNC_BACKUP) {
            return false;
        }
        return true;
    }

    @Override
    public void OnAuthorizeWarning(String devID, ConnDeviceInfo devInfo) {
        // The authorization warning goes only to browse response handlers; other listener lists do
        // not receive it.
        synchronized (browseResponseHandlers) {
            for (IBrowseResponseHandler i : browseResponseHandlers)
                i.OnAuthorizeWarning(devID, devInfo);
        }
    }

    /**
     * A stored AUTHORIZED or BLOCKED state is returned at once. Sync backup returns AUTHORIZED
     * without reading the device's stored state. Any other state, including UNKNOWN for an
     * unrecognised type, is passed to the app's authorization handler, whose answer is returned. A
     * null state from the database is answered as BLOCKED. Before that, a known device object is
     * given the peer's latest ConnDeviceInfo.
     */
    @Override
    public int AuthorizeRequest(String devID, ConnDeviceInfo connDeviceInfo, int authType, boolean isAuthor) {
        SQLiteController db = SQLiteController.getInstance();
        AuthState tempAuthState = AuthState.UNKNOWN;
        switch (AuthType.getById(authType)) {
            case TRANSFER: {
                tempAuthState = db.GetTransferAuthStateForDevice(devID);
                break;
            }
            case BROWSE: {
                tempAuthState = db.GetBrowseAuthStateForDevice(devID);
                break;
            }
            case SYNC_BACKUP: {
                return AuthState.AUTHORIZED.getValue();
            }
            default:
                tempAuthState = AuthState.UNKNOWN;
                break;
        }
        NetworkDevice networkDevice = db.GetDevice(devID);
        if (networkDevice != null) {
            networkDevice.setConnDeviceInfo(connDeviceInfo);
        }
        if (tempAuthState != null) {
            if (tempAuthState != AuthState.AUTHORIZED && tempAuthState != AuthState.BLOCKED) {
                return CatchApplication.getAuthorizationHandler().AuthorizeRequest(devID, connDeviceInfo, AuthType.getById(authType), isAuthor);
            } else {
                return tempAuthState.getValue();
            }
        } else {
            return AuthState.BLOCKED.getValue();
        }
    }

    @Override
    public void OnAuthorizeWasStopped(String devID, ConnDeviceInfo connDeviceInfo, int authType) {
        CatchApplication.getAuthorizationHandler().OnAuthorizeWasStopped(devID, connDeviceInfo, AuthType.getById(authType));
    }

    @Override
    public void Log(int logType, String message) {
        // Every library message goes to the debug log file while debug logging is on, whatever its
        // type. It then goes to logcat under the tag LIB_LOG: type 1 as error, 2 as debug, 3 as
        // verbose. Any other type reaches only the file, and only when debug logging is on.
        if (CatchApplication.isIsDebugLogEnabled()) {
            CoreUtils.WriteToLogFile(CatchApplication.getAppContext(), message);
        }
        switch (logType) {
            case 1:
                Log.e("LIB_LOG", message);
                break;
            case 2:
                Log.d("LIB_LOG", message);
                break;
            case 3:
                Log.v("LIB_LOG", message);
                break;
            default:
                break;
        }
    }

    @Override
    public void DeviceWasFound(String id, ConnDeviceInfo connDeviceInfo, int connectType) {
        // Each dispatch loop in this class holds the list's own monitor, which
        // Collections.synchronizedList requires for iteration. Add and remove calls from other
        // threads wait until the loop ends.
        synchronized (deviceFoundHandlers) {
            for (IDeviceFound i : deviceFoundHandlers)
                i.DeviceWasFound(id, connDeviceInfo, connectType);
        }
    }

    @Override
    public void DeviceWasNotFound(int connectType) {
        synchronized (deviceFoundHandlers) {
            for (IDeviceFound i : deviceFoundHandlers)
                i.DeviceWasNotFound(connectType);
        }
    }

    /**
     * For an unknown device a record is created with ALWAYS_ASK for both kinds except the one
     * being set, and with trust group KNOWN. Example: TRANSFER with AUTHORIZED gives transfer
     * AUTHORIZED and browse ALWAYS_ASK. Sync backup creates no record. For a known device only the
     * matching state is set on the loaded object, and this method makes no further database call.
     */
    @Override
    public void AddAuthorizedDevice(String id, int authType, int authState, ConnDeviceInfo connDeviceInfo) {
        SQLiteController db = SQLiteController.getInstance();
        NetworkDevice device = db.GetDevice(id);
        if (device == null) {
            AuthState transfer = AuthState.ALWAYS_ASK;
            AuthState browse = AuthState.ALWAYS_ASK;
            switch (AuthType.getById(authType)) {
                case TRANSFER:
                    transfer = AuthState.getById(authState);
                    break;
                case BROWSE:
                    browse = AuthState.getById(authState);
                    break;
                case SYNC_BACKUP:
                    return;
                default:
                    break;
            }
            device = new NetworkDevice(id, connDeviceInfo, connDeviceInfo.getName(),
                    transfer, browse, DeviceTrustGroup.KNOWN);
            db.AddDevice(device);
        } else {
            AuthType authTypeEnum = AuthType.getById(authType);
            switch (authTypeEnum) {
                case TRANSFER:
                    device.setTransferAuthState(AuthState.getById(authState));
                    break;
                case BROWSE:
                    device.setBrowseAuthState(AuthState.getById(authState));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void SetStringSettings(String id, String value) {
        // Library settings are kept as strings in the default SharedPreferences. apply() updates
        // the in-memory values at once and writes to disk in the background, so a following
        // GetStringSettings already sees the new value.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CatchApplication.getAppContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(id, value);
        editor.apply();
    }

    @Override
    public String GetStringSettings(String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CatchApplication.getAppContext());
        return prefs.getString(key, defaultValue);
    }

    @Override
    public IFile GetFile() {
        return new FileReader(CatchApplication.getAppContext());
    }

    @Override
    public IBackupDBReader GetBackupDBReader() {
        // The reader is opened here and handed back already open.
        BackupDBReader backupDBReader = new BackupDBReader(CatchApplication.getAppContext());
        backupDBReader.Open();
        return backupDBReader;
    }

    @Override
    public void onSendingTaskStarted(TaskIdent ti, ConnDeviceInfo connDeviceInfo, int tasksCount) {
        synchronized (fileTransferHandlers) {
            for (IFileTransfer i : fileTransferHandlers)
                i.onSendingTaskStarted(ti, connDeviceInfo, tasksCount);
        }
        // After the transfer handlers, a "connectionResultAction" broadcast carries DTERR_SUCCESS
        // in its "error" extra, so receivers of the connection result learn that the sending task
        // started.
        DTError dtError = DTError.DTERR_SUCCESS;
        Intent intent = new Intent("connectionResultAction");
        intent.putExtra("error", dtError);
        CatchApplication.getAppContext().sendBroadcast(intent);
    }

    @Override
    public void onFileSendingStarted(TaskIdent ti, String localPathUrl) {
        synchronized (fileTransferHandlers) {
            for (IFileTransfer i : fileTransferHandlers)
                i.onFileSendingStarted(ti, localPathUrl);
        }
    }

    @Override
    public void onFileSendingUpdateProgress(TaskIdent ti, String localPathUrl, int percent) {
        synchronized (fileTransferHandlers) {
            for (IFileTransfer i : fileTransferHandlers)
                i.onFileSendingUpdateProgress(ti, localPathUrl, percent);
        }
    }

    /**
     * Order of work: finished-listeners, then transfer handlers, then the sent-files statistics by
     * type of the source file, then an analytics event with extension and error name. Last, for a
     * task marked for deletion, the item's result is set to SUCCESS or FAILED.
     * onSendingTaskFinished reads those results to choose which source files to delete, so each
     * file's result depends on this event arriving before the task's.
     */
    @Override
    public void onFileSendingFinished(TaskIdent ti, int error, int warning, FSItem fsItemIn, FSItem fsItemOut) {
        synchronized (fileSendingFinishedHandlers) {
            for (IFileSendingFinished i : fileSendingFinishedHandlers)
                i.onFileSendingFinished(ti, error, warning, fsItemIn, fsItemOut);
        }
        synchronized (fileTransferHandlers) {
            for (IFileTransfer i : fileTransferHandlers)
                i.onFileSendingFinished(ti, error, warning, fsItemIn, fsItemOut);
        }
        Context appContext = CatchApplication.getAppContext();
        com.zalrodor.common.filehelper.enums.FileType type = FileHelperUtils.getFileTypeForUri(appContext, Uri.parse(fsItemIn.getPath()));
        StatisticsHelper statisticsHelper = StatisticsHelper.getInstance(appContext);
        statisticsHelper.IncrementSent(type);

        String extension = FileHelperUtils.getFileExtension(fsItemIn.getName());
        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsHelper.KEY_EXTENSION, extension);
        bundle.putString(AnalyticsHelper.KEY_ERROR, DTError.getById(error).name());
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_SENDING_FILE_FINISHED, bundle);



        TaskToThrow taskToThrow = CatchApplication.getApplication().getTaskToThrowById(ti.getTaskId());
        if (taskToThrow != null && taskToThrow.shouldDelete()) {
            ItemThrowResult itemThrowResult = taskToThrow.getResultForItem(fsItemIn);
            if (itemThrowResult != null)
                itemThrowResult.status = DTError.getById(error).equals(DTError.DTERR_SUCCESS) ? ItemThrowStatus.SUCCESS : ItemThrowStatus.FAILED;

        }
    }

    @Override
    public void onSendingTaskProgress(TaskIdent ti, TaskProgressInfo progressInfo) {
        synchronized (fileTransferHandlers) {
            for (IFileTransfer i : fileTransferHandlers)
                i.onSendingTaskProgress(ti, progressInfo);
        }
    }

    @Override
    public void onSendingTaskFinished(TaskIdent ti, int error, boolean hasErrors, boolean byUser) {
        synchronized (fileTransferHandlers) {
            for (IFileTransfer i : fileTransferHandlers)
                i.onSendingTaskFinished(ti, error, hasErrors, byUser);
        }
        synchronized (taskSendingFinishedHandlers) {
            for (ITaskSendingFinished i : taskSendingFinishedHandlers)
                i.onSendingTaskFinished(ti, error, hasErrors, byUser);
        }

        // All clean-up below runs only when byUser is true. A DTERR_EXPECTED_DEVID_DIFFERS result
        // removes the stored device record for the task's device.
        if (byUser) {
            if (DTError.getById(error) == DTError.DTERR_EXPECTED_DEVID_DIFFERS) {
                SQLiteController.getInstance().RemoveDevice(ti.getDeviceId());
            }

            TaskToThrow taskToThrow = CatchApplication.getApplication().getTaskToThrowById(ti.getTaskId());
            // For a task marked for deletion, unless the user canceled it, every item that
            // finished with SUCCESS is removed from this device. On Android 11 (API 30) and later,
            // media Uris are collected and deleted in one deleteMediaApi30 call, and other Uris go
            // through FileRemove one at a time. Example: two successful media items and one failed
            // item on API 30 give one batch of two Uris, and the failed file stays.
            if (taskToThrow != null && DTError.getById(error) != DTError.DTERR_CANCELED_BY_USER && taskToThrow.shouldDelete()) {
                List<Uri> filesToDeleteUri = new ArrayList<>();
                for (ItemThrowResult itemThrowResult : taskToThrow.getItemsResults()) {
                    if (itemThrowResult.status == ItemThrowStatus.SUCCESS) {
                        Uri filUri = Uri.parse(itemThrowResult.fsItem.getPath());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && FilesObserver.isMediaUri(filUri))
                            filesToDeleteUri.add(filUri);
                        else
                            CatchApplication.getCallbackHandler().FileRemove(itemThrowResult.fsItem.getPath());
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (filesToDeleteUri.size() > 0) {
                        FilesObserver.deleteMediaApi30(CatchApplication.getAppContext(),
                                CatchApplication.getCurrentActivity(), filesToDeleteUri);
                    }
                }
            }
            // The task's deletion record is dropped whether or not any file was deleted, and the
            // analytics event follows.
            CatchApplication.getApplication().removeTaskToThrowById(ti.getTaskId());

            Bundle bundle = new Bundle();
            bundle.putString(AnalyticsHelper.KEY_ERROR, DTError.getById(error).name());
            CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_SENDING_TASK_FINISHED, bundle);
        }

    }

    @Override
    public void onReceivingTaskStarted(String id, ConnDeviceInfo connDeviceInfo, SendingTask sendingTask) {
        CatchApplication.getAppContext();
        try {
            // The peer's display name is replaced by the locally stored name when the device is
            // known. An IllegalStateException from the lookup is ignored, so the task still starts
            // with the peer's own name.
            NetworkDevice device = SQLiteController.getInstance().GetDevice(id);
            if (device != null)
                connDeviceInfo.setName(device.getDeviceName());
        } catch (IllegalStateException e) {
        }

        // initializeMightyService blocks for up to 20 × 50 ms while it waits for the flag. That
        // wait happens on whatever thread delivered this callback, before any handler is told
        // about the task.
        if (!isMightyServiceRunning) {
            initializeMightyService();
        }
        synchronized (fileTransferHandlers) {
            for (IFileTransfer i : fileTransferHandlers)
                i.onReceivingTaskStarted(id, connDeviceInfo, sendingTask);
        }

        synchronized (openRemoteFileHandlers) {
            for (IOpenRemoteFile i : openRemoteFileHandlers)
                i.onReceivingTaskStarted(id, connDeviceInfo, sendingTask);
        }


        String sendPath = sendingTask.getSaveTo().getCategoryPath();
        // A task is marked for MediaStore import when it saves to one of four fixed category keys
        // or to the default target, unless its save path is the cache directory.
        // onFileReceivingFinished checks this mark for each file, and onReceivingTaskFinished
        // removes it.
        if ((sendPath.equals("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}") || sendPath.equals("{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}") ||
                sendPath.equals("{980606bb-4c3f-4802-ad79-651ec5838ec8}") || sendPath.equals("{cd40bd02-2c0a-4e7e-9c8e-db79593c51e7}") || sendingTask.getSaveTo().isDefault()) && !FileManager.GetCacheDir().toString().equals(sendingTask.getSaveTo().getPath())) {
            synchronized (tasksToImportToMediaStore) {
                tasksToImportToMediaStore.add(sendingTask.getTaskId());
            }
        }
    }

    @Override
    public void onFileReceivingStarted(TaskIdent ti, String localPathUrl,
                                       String fullPathUrl) {
        synchronized (fileTransferHandlers) {
            for (IFileTransfer i : fileTransferHandlers)
                i.onFileReceivingStarted(ti, localPathUrl, fullPathUrl);
        }
        synchronized (openRemoteFileHandlers) {
            for (IOpenRemoteFile i : openRemoteFileHandlers)
                i.onFileReceivingStarted(ti, localPathUrl, fullPathUrl);
        }
    }

    @Override
    public void onFileReceivingUpdateProgress(TaskIdent ti, String localPathUrl, int percent) {
        synchronized (fileTransferHandlers) {
            for (IFileTransfer i : fileTransferHandlers)
                i.onFileReceivingUpdateProgress(ti, localPathUrl, percent);
        }
        synchronized (openRemoteFileHandlers) {
            for (IOpenRemoteFile i : openRemoteFileHandlers)
                i.onFileReceivingUpdateProgress(ti, localPathUrl, percent);
        }
    }

    /**
     * The whole import and delete step runs while the transfer-handler monitor is held, so the
     * MediaStore import delays add and remove calls on that list from other threads.
     */
    @Override
    public void onFileReceivingFinished(TaskIdent ti, int error, int warning, String localPathUrl, String localPathName, String remotePathName) {
        synchronized (fileTransferHandlers) {
            // prePathUrl starts as the received path and changes only when the MediaStore import
            // returns a new Uri. Transfer handlers get that Uri, while open-remote-file handlers
            // below still get the original localPathUrl.
            String prePathUrl = localPathUrl;
            if (DTError.getById(error) == DTError.DTERR_SUCCESS) {
                synchronized (tasksToImportToMediaStore) {
                    if (tasksToImportToMediaStore.contains(ti.getTaskId())) {
                        Uri localPath = Uri.parse(localPathUrl);
                        Uri newFullPath = tryImportToMediaStore(CatchApplication.getAppContext(), CatchApplication.getCurrentActivity(),
                                ti.getDeviceId(), localPath, remotePathName);
                        if (newFullPath != null) {
                            prePathUrl = newFullPath.toString();
                        }
                    }
                }
            } else if (DTError.getById(error) == DTError.DTERR_CONN_LOST_RECONNECT_PENDING
                    || DTError.getById(error) == DTError.DTERR_CANCELED_BY_USER
                    || DTError.getById(error) == DTError.DTERR_CANCELED_BY_REMOTE
                    || DTError.getById(error) == DTError.FSERR_FILESYSTEM
                    || DTError.getById(error) == DTError.FSERR_HASH_IS_DIFF
            ) {
                Uri deletePath = Uri.parse(localPathUrl);
                if (FilesObserver.isDocumentUri(deletePath))
                    try {
                        FilesObserver.delete(CatchApplication.getAppContext(), CatchApplication.getCurrentActivity(), deletePath);
                    } catch (Exception e) {
                    }
            }
            // DTERR_CONN_LOST_RECONNECT_PENDING is not passed to transfer handlers, but
            // open-remote-file handlers below still receive it.
            if (DTError.getById(error) != DTError.DTERR_CONN_LOST_RECONNECT_PENDING) {
                for (IFileTransfer i : fileTransferHandlers)
                    i.onFileReceivingFinished(ti, error, warning, prePathUrl, localPathName, remotePathName);
            }
        }
        synchronized (openRemoteFileHandlers) {
            for (IOpenRemoteFile i : openRemoteFileHandlers)
                i.onFileReceivingFinished(ti, error, warning, localPathUrl, localPathName, remotePathName);
        }

        // The file type for statistics is read from localPathUrl, not from an imported Uri, and
        // only successful files are counted. The analytics event uses the extension of the remote
        // name.
        com.zalrodor.common.filehelper.enums.FileType type = FileHelperUtils.getFileTypeForUri(CatchApplication.getAppContext(), Uri.parse(localPathUrl));
        if (DTError.getById(error) == DTError.DTERR_SUCCESS) {
            StatisticsHelper statisticsHelper = StatisticsHelper.getInstance(CatchApplication.getAppContext());
            statisticsHelper.IncrementRecv(type);
        }

        String extension = FileHelperUtils.getFileExtension(remotePathName);
        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsHelper.KEY_EXTENSION, extension);
        bundle.putString(AnalyticsHelper.KEY_ERROR, DTError.getById(error).name());
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_RECEIVING_FILE_FINISHED, bundle);
    }

    private Uri tryImportToMediaStore(Context context, Activity activity, String deviceId, Uri localPath, String relativePath) {
        if (!FilesObserver.isFileUri(localPath))
            return null;
        com.zalrodor.common.filehelper.enums.FileType type = FileHelperUtils.getFileTypeForUri(context, localPath);
        Uri newFullPath = FilesObserver.importPrivateFileToMediaStore(context, activity, localPath, relativePath);
        if (newFullPath != null) {
            Utils.FileSystem.ClearCaughtFilesEmptyFolders(relativePath);
            if (type == com.zalrodor.common.filehelper.enums.FileType.IMAGE ||
                    type == com.zalrodor.common.filehelper.enums.FileType.VIDEO) {

                GalleryItem item = FilesObserver.Media.getGalleryItem(context, newFullPath);
                if (item != null) {
                    FSItem fsItem = Utils.Convertor.GalleryItemToFSItem(item, false, false);
                    CatchApplication.getConnectionLibHandler().NotifyFileImported(deviceId, localPath.toString(), fsItem, DTError.DTERR_SUCCESS.getValue());
                } else {
                    CatchApplication.getConnectionLibHandler().NotifyFileImported(deviceId, localPath.toString(), null, DTError.DTERR_FAILED.getValue());
                }
            }
        } else {
            CatchApplication.getConnectionLibHandler().NotifyFileImported(deviceId, localPath.toString(), null, DTError.DTERR_FAILED.getValue());
        }
        return newFullPath;
    }

    @Override
    public void onReceivingTaskProgress(TaskIdent ti, TaskProgressInfo progressInfo) {
        synchronized (fileTransferHandlers) {
            for (IFileTransfer i : fileTransferHandlers)
                i.onReceivingTaskProgress(ti, progressInfo);
        }
        synchronized (openRemoteFileHandlers) {
            for (IOpenRemoteFile i : openRemoteFileHandlers)
                i.onReceivingTaskProgress(ti, progressInfo);
        }
    }

    @Override
    public void onReceivingTaskFinished(final TaskIdent ti, final int error) {
        // Handler calls and the removal of the import mark run on a new thread, while analytics is
        // logged on the calling thread, so the event may be logged before any handler runs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (fileTransferHandlers) {
                    for (IFileTransfer i : fileTransferHandlers)
                        i.onReceivingTaskFinished(ti, error);
                }

                synchronized (tasksToImportToMediaStore) {
                    // The cast to Integer makes List.remove drop the element equal to the task id,
                    // not the element at that index. Without it, a task id such as 5 would remove
                    // the sixth entry, or throw when the list is shorter.
                    tasksToImportToMediaStore.remove((Integer) ti.getTaskId());
                }
                synchronized (openRemoteFileHandlers) {
                    for (IOpenRemoteFile i : openRemoteFileHandlers)
                        i.onReceivingTaskFinished(ti, error);
                }
            }
        });
        thread.start();

        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsHelper.KEY_ERROR, DTError.getById(error).name());
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_RECEIVING_TASK_FINISHED, bundle);

    }

    @Override
    public void onRequestCategories(final String forDevID, String macSessionID) {
        // Category discovery runs on its own thread. Each category goes to the peer as soon as it
        // is found, then one AllCategoriesFound call carries FSERR_NO_CATEGORIES_FOUND for an
        // empty result and success otherwise. macSessionID is not used.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.GetAllCategories(CatchApplication.getAppContext(), false,
                        new ICategoryFound() {
                            @Override
                            public void onCategoryFound(FTFSCategory category) {
                                CatchApplication.getConnectionLibHandler().CategoryFound(forDevID, category);
                            }
                        },
                        new IAllCategoriesFound() {
                            @Override
                            public void onAllCategoriesFound(FTFSCategory[] categories) {
                                if (categories.length == 0) {
                                    CatchApplication.getConnectionLibHandler().AllCategoriesFound(forDevID, DTError.FSERR_NO_CATEGORIES_FOUND.getValue());
                                } else {
                                    CatchApplication.getConnectionLibHandler().AllCategoriesFound(forDevID, DTError.DTERR_SUCCESS.getValue());
                                }
                            }
                        });
            }
        });


        thread.start();
    }

    @Override
    public void onCategoriesRequestStarted(String devID) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers)
                i.onCategoriesRequestStarted(devID);
        }
    }

    @Override
    public void onCategoriesRequestFinished(String devID, ConnDeviceInfo connDeviceInfo, int error) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers)
                i.onCategoriesRequestFinished(devID, connDeviceInfo, error);
        }
        // Analytics is logged only for a failed request. The device type comes from the stored
        // record, or eUnknownDevType when the device is unknown. The record is removed on
        // DTERR_EXPECTED_DEVID_DIFFERS only after the handlers have been told.
        if (DTError.getById(error) != DTError.DTERR_SUCCESS) {
            Bundle bundle = new Bundle();
            bundle.putString(AnalyticsHelper.KEY_ERROR, DTError.getById(error).name());
            NetworkDevice device = SQLiteController.getInstance().GetDevice(devID);
            if (device != null)
                bundle.putString(AnalyticsHelper.KEY_DEVICE_TYPE, device.getConnDeviceInfo().getDeviceType().name());
            else
                bundle.putString(AnalyticsHelper.KEY_DEVICE_TYPE, DeviceType.eUnknownDevType.name());
            CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_THEM_FINISHED, bundle);
        }
        if (DTError.getById(error) == DTError.DTERR_EXPECTED_DEVID_DIFFERS) {
            SQLiteController.getInstance().RemoveDevice(devID);
        }
    }

    @Override
    public void onCategoryFound(String forDevID, FTFSCategory category) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers)
                i.onCategoryFound(forDevID, category);
        }
    }

    @Override
    public void onRequestContent(final String devID, final String forCategory,final String requestFormPathID) {

        // The content lookup runs on a new thread. The FSItems and the DTError value found by
        // Utils.GetContent are sent back to the requesting device as they are.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.GetContent(CatchApplication.getAppContext(), forCategory,requestFormPathID, false, new IContentFound() {
                    @Override
                    public void onContentFound(final FSItem parentFSIndex, FSItem[] childrenFSIndexes, DTError dtError) {
                        CatchApplication.getConnectionLibHandler().SendContentList(devID, parentFSIndex, childrenFSIndexes, dtError.getValue());
                    }
                });
            }
        });

        thread.start();
    }


    @Override
    public void onSmbStartedBrowsingMe(String devId, ConnDeviceInfo connDeviceInfo) {
        // The service is started before browse-request handlers are told. Analytics includes the
        // device type only for a known device with a non-null id, and is logged without it
        // otherwise.
        if (!isMightyServiceRunning) {
            initializeMightyService();
        }
        synchronized (browseRequestHandlers) {
            for (var i : browseRequestHandlers) {
                i.onSmbStartedBrowsingMe(devId, connDeviceInfo);
            }
        }
        NetworkDevice device = SQLiteController.getInstance().GetDevice(devId);
        Bundle bundle = new Bundle();
        if (device != null && device.getDeviceId() != null)
            bundle.putString(AnalyticsHelper.KEY_DEVICE_TYPE, device.getConnDeviceInfo().getDeviceType().name());
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_ME_STARTED, bundle);
    }

    @Override
    public void onSmbFinishedBrowsingMe(String devId, int error) {
        synchronized (browseRequestHandlers) {
            for (var i : browseRequestHandlers) {
                i.onSmbFinishedBrowsingMe(devId, error);
            }
        }
        // Clears this device's deletions that still wait for confirmation, so a later
        // NotifyFileRemovedAfterUserResponse finds no entry and reports nothing for the ended
        // session.
        clearUriRequiredUserResponse(devId);

        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsHelper.KEY_ERROR, DTError.getById(error).name());
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_ME_FINISHED, bundle);
    }

    @Override
    public void onStartedBrowsingSmb(String devID, ConnDeviceInfo connDeviceInfo) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers) {
                i.onStartedBrowsingSmb(devID, connDeviceInfo);
            }
        }
        NetworkDevice device = SQLiteController.getInstance().GetDevice(devID);
        Bundle bundle = new Bundle();
        if (device != null && device.getDeviceId() != null)
            bundle.putString(AnalyticsHelper.KEY_DEVICE_TYPE, device.getConnDeviceInfo().getDeviceType().name());
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_THEM_STARTED, bundle);
    }

    @Override
    public void onFinishedBrowsingSmb(final String devID, final int err) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers) {
                i.onFinishedBrowsingSmb(devID, err);
            }
        }

        // AppRaterV2 gets an event only for a successful session, and the call is posted to the
        // main thread. Analytics is logged for every result.
        UtilsCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (DTError.getById(err) == DTError.DTERR_SUCCESS) {
                    AppRaterV2.registerEvent();
                }
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsHelper.KEY_ERROR, DTError.getById(err).name());
        NetworkDevice device = SQLiteController.getInstance().GetDevice(devID);
        if (device != null)
            bundle.putString(AnalyticsHelper.KEY_DEVICE_TYPE, device.getConnDeviceInfo().getDeviceType().name());
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_THEM_FINISHED, bundle);
    }

    @Override
    public void onRequestContentStarted(String devID) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers) {
                i.onRequestContentStarted(devID);
            }
        }
    }

    @Override
    public void onRequestContentFinished(String devId, FTFSList ftfsList, int error) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers) {
                i.onRequestContentFinished(devId, ftfsList, error);
            }
        }
    }

    /**
     * Removes the paths a peer asked for, on a new thread. A path containing the album key deletes
     * every media item of that album; any other path is one item. On Android 11 and later, media
     * Uris are collected and deleted in one deleteMediaApi30 call at the end and recorded as
     * waiting for the user. On older versions items are deleted at once, and those needing
     * confirmation are recorded. The library gets NotifyFileRemoved for each path settled in the
     * loop and one closing NotifyAllFilesRemoved.
     */
    @Override
    public void onRemoveFiles(final String devID, final String[] paths) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // A null array returns before any notice, so the peer receives no
                // NotifyAllFilesRemoved for it.
                if (paths == null) return;
                int notifyFailed = 0;
                boolean hasUserResponse = false;
                List<Uri> mediaApi30Uri = new ArrayList<>();
                for (String path : paths) {
                    if (path.contains("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}")) {
                        // The album name stays "unknown" unless an album with the same bucket id
                        // is found; it is used only in the events-helper report.
                        String albumName = "unknown";
                        List<ImageAlbumInfo> albums = FilesObserver.Media.getAllMediaAlbums(CatchApplication.getAppContext());
                        for (ImageAlbumInfo album : albums) {
                            if (album.getBucketId() == Utils.GetAlbumBucketIdFromUri(path)) {
                                albumName = album.getName();
                                break;
                            }
                        }
                        ArrayList<GalleryItem> alreadyAddedIndex = FilesObserver.Media.getAllMediaInAlbum(CatchApplication.getAppContext(), Utils.GetAlbumBucketIdFromUri(path));
                        boolean allSuccessfullyDeleted = true;
                        boolean errorWhileDeletingFiles = false;
                        boolean albumHasUserResponse = false;

                        for (GalleryItem index : alreadyAddedIndex) {
                            // On Android 11 and later, each album item is queued for the batch and
                            // recorded as waiting for the user before the batch call runs, so the
                            // album is left to the confirmation path.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                mediaApi30Uri.add(index.getUri());
                                addUriRequiredUserResponse(devID, Uri.parse(path), index.getUri());
                                hasUserResponse = true;
                                albumHasUserResponse = true;
                            } else {
                                FileActionResult result = FilesObserver.delete(CatchApplication.getAppContext(), CatchApplication.getCurrentActivity(), index.getUri());
                                if (result == FileActionResult.FAIL) {
                                    errorWhileDeletingFiles = true;
                                    continue;
                                } else if (result == FileActionResult.USER_RESPONSE_REQUIRED) {
                                    addUriRequiredUserResponse(devID, Uri.parse(path), index.getUri());
                                    hasUserResponse = true;
                                    albumHasUserResponse = true;
                                    continue;
                                }
                            }
                        }
                        // An album is reported in the loop only when no item waits for
                        // confirmation. If any item fails, the whole album is reported
                        // DTERR_FAILED, even when other items were deleted. An album that waits is
                        // reported by NotifyFileRemovedAfterUserResponse once its last file is
                        // settled.
                        if (!albumHasUserResponse) {
                            if (errorWhileDeletingFiles) {
                                allSuccessfullyDeleted = CatchApplication.getConnectionLibHandler().NotifyFileRemoved(devID, path, DTError.DTERR_FAILED.getValue());
                                CatchApplication.getEventsHelper().onFileRemoved(devID, new DeleteFileInfo(Uri.parse(path), albumName), DTError.DTERR_FAILED);
                                notifyFailed++;
                            } else {
                                allSuccessfullyDeleted = CatchApplication.getConnectionLibHandler().NotifyFileRemoved(devID, path, DTError.DTERR_SUCCESS.getValue());
                                CatchApplication.getEventsHelper().onFileRemoved(devID, new DeleteFileInfo(Uri.parse(path), albumName), DTError.DTERR_SUCCESS);
                            }
                        }
                        // NotifyFileRemoved's boolean decides whether to go on. False ends the
                        // whole request with DTERR_CANCELED_BY_REMOTE and skips the remaining
                        // paths, the batch delete and analytics.
                        if (!allSuccessfullyDeleted) {
                            CatchApplication.getConnectionLibHandler().NotifyAllFilesRemoved(devID, DTError.DTERR_CANCELED_BY_REMOTE.getValue());
                            return;
                        }
                    } else {
                        Uri deletePath = Uri.parse(path);
                        BaseItem item = FilesObserver.getItem(CatchApplication.getAppContext(), deletePath);
                        String fileName = "unknown";
                        if (item != null)
                            fileName = item.getName();
                        boolean successFulDeleted = true;
                        // A single media item on Android 11 and later is queued for the batch
                        // without setting hasUserResponse; that flag is set from the batch result
                        // below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && FilesObserver.isMediaUri(deletePath)) {
                            mediaApi30Uri.add(deletePath);
                            addUriRequiredUserResponse(devID, null, deletePath);
                        } else {
                            // Other items are deleted now. SUCCESS and FAIL are reported at once,
                            // while USER_RESPONSE_REQUIRED is recorded and reported after the user
                            // answers.
                            FileActionResult result = FilesObserver.delete(CatchApplication.getAppContext(), CatchApplication.getCurrentActivity(), deletePath);

                            if (result == FileActionResult.SUCCESS) {
                                successFulDeleted = CatchApplication.getConnectionLibHandler().NotifyFileRemoved(devID, path, DTError.DTERR_SUCCESS.getValue());
                                CatchApplication.getEventsHelper().onFileRemoved(devID, new DeleteFileInfo(deletePath, fileName), DTError.DTERR_SUCCESS);
                            } else if (result == FileActionResult.FAIL) {
                                successFulDeleted = CatchApplication.getConnectionLibHandler().NotifyFileRemoved(devID, path, DTError.DTERR_FAILED.getValue());
                                CatchApplication.getEventsHelper().onFileRemoved(devID, new DeleteFileInfo(deletePath, fileName), DTError.DTERR_FAILED);
                                notifyFailed++;
                            } else if (result == FileActionResult.USER_RESPONSE_REQUIRED) {
                                addUriRequiredUserResponse(devID, null, deletePath);
                                hasUserResponse = true;
                            }
                        }
                        if (!successFulDeleted) {
                            CatchApplication.getConnectionLibHandler().NotifyAllFilesRemoved(devID, DTError.DTERR_CANCELED_BY_REMOTE.getValue());
                            return;
                        }
                    }
                }
                // A FAIL from the batch ends the request with FSERR_NO_ACCESS_TO_FILE and logs
                // every queued Uri as failed. Otherwise hasUserResponse is assigned from the batch
                // result alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (mediaApi30Uri.size() > 0) {
                        FileActionResult result = FilesObserver.deleteMediaApi30(CatchApplication.getAppContext(), CatchApplication.getCurrentActivity(), mediaApi30Uri);
                        if (result == FileActionResult.FAIL) {
                            CatchApplication.getConnectionLibHandler().NotifyAllFilesRemoved(devID, DTError.FSERR_NO_ACCESS_TO_FILE.getValue());
                            Bundle bundle = new Bundle();
                            bundle.putInt(AnalyticsHelper.KEY_TOTAL, paths.length);
                            bundle.putInt(AnalyticsHelper.KEY_FAILED, mediaApi30Uri.size());
                            CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_ME_REMOVE_FILES, bundle);
                            return;
                        }
                        hasUserResponse = result == FileActionResult.USER_RESPONSE_REQUIRED;
                    }
                }

                // total is the number of requested paths, not of media items deleted, and failed
                // counts paths that failed in the loop.
                Bundle bundle = new Bundle();
                bundle.putInt(AnalyticsHelper.KEY_TOTAL, paths.length);
                bundle.putInt(AnalyticsHelper.KEY_FAILED, notifyFailed);
                CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_ME_REMOVE_FILES, bundle);

                // FSERR_CONFIRMATION_NEEDED tells the peer that some removals are still pending;
                // their results follow later through NotifyFileRemovedAfterUserResponse.
                if (hasUserResponse)
                    CatchApplication.getConnectionLibHandler().NotifyAllFilesRemoved(devID, DTError.FSERR_CONFIRMATION_NEEDED.getValue());
                else
                    CatchApplication.getConnectionLibHandler().NotifyAllFilesRemoved(devID, DTError.DTERR_SUCCESS.getValue());
            }
        });
        thread.start();
    }

    @Override
    public void onRemoveFilesStarted(String devID) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers) {
                i.onRemoveFilesStarted(devID);
            }
        }
    }

    @Override
    public void onFileRemoved(String devID, int error, String path) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers) {
                i.onFileRemoved(devID, error, path);
            }
        }
    }

    @Override
    public void onRemoveFilesFinished(String devID, int error) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers) {
                i.onRemoveFilesFinished(devID, error);
            }
        }
    }

    @Override
    public void onMakeDirectory(final String devID, final String forPathId, final String forPath, final String newDirShortName) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The name is cleaned and the folder is created directly in forPath; forPathId is
                // used only to build the FSItem. Success means the folder was created and could be
                // read back as an item. The library gets the error code, the events helper gets
                // the folder Uri (which may be null) and analytics gets the error name.
                String validDirName = Utils.FileSystem.ValidatePath(newDirShortName);
                Uri parentDirectory = Uri.parse(forPath);
                Uri directoryUri = FilesObserver.CommonFileProvider.createDirectory(CatchApplication.getAppContext(), parentDirectory, validDirName);

                FSItem fsItem = null;
                if (directoryUri != null) {
                    BaseItem item = FilesObserver.getItem(CatchApplication.getAppContext(), directoryUri);
                    if (item != null)
                        fsItem = Utils.Convertor.BaseItemToFSItem(item, forPathId);
                }

                DTError error = DTError.DTERR_SUCCESS;
                if (fsItem == null) error = DTError.DTERR_FAILED;
                CatchApplication.getConnectionLibHandler().NotifyDirectoryCreated(devID, forPath, fsItem, error.getValue());
                CatchApplication.getEventsHelper().onFolderCreated(devID, directoryUri, validDirName, error);
                Bundle bundle = new Bundle();
                bundle.putString(AnalyticsHelper.KEY_ERROR, error.name());
                CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_ME_MAKE_DIR, bundle);
            }
        });
        thread.start();
    }

    @Override
    public void onMkDirStarted(String devID) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers) {
                i.onMkDirStarted(devID);
            }
        }
    }

    @Override
    public void onMkDirFinished(String devID, String forPathId, FSItem mkDirFileIndex, int error) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers) {
                i.onMkDirFinished(devID, forPathId, mkDirFileIndex, error);
            }
        }
    }

    @Override
    public void onDownloadFiles(final String devID, final ConnDeviceInfo devInfo, final int taskID, final SaveTo saveTo, final String[] localPathUrls) {
        // Sending back the files the peer asked for runs on a new thread. The events helper is
        // told only after Utils.SendFiles returns.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_ME_DOWNLOAING_FILES, null);
                Utils.SendFiles(devID, devInfo, taskID, saveTo, localPathUrls, false);
                CatchApplication.getEventsHelper().onDownloadFiles(devID, devInfo, taskID, saveTo, localPathUrls);
            }
        });
        thread.start();
    }

    @Override
    public void onDownloadTaskStarted(TaskIdent ti, ConnDeviceInfo connDeviceInfo) {
        synchronized (browseDownloadHandlers) {
            for (var i : browseDownloadHandlers) {
                i.onDownloadTaskStarted(ti, connDeviceInfo);
            }
        }
    }

    @Override
    public void onDownloadTaskFinished(TaskIdent ti, int error) {
        synchronized (browseDownloadHandlers) {
            for (var i : browseDownloadHandlers) {
                i.onDownloadTaskFinished(ti, error);
            }
        }
    }

    @Override
    public void onOpenFile(TaskIdent ti, final String localPathUrl) {
        // Posting to the main looper with no delay runs the open on the UI thread with the current
        // activity, from whatever thread the library called.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UtilsCommon.openWithDefaultApp(CatchApplication.getCurrentActivity(), Uri.parse(localPathUrl));
            }
        }, 0);
    }

    @Override
    public void onOpenPartiallyDownloadedFile(TaskIdent ti, String localPathUrl, String remotePathName) {
        Log.e("!!!!!!!!!!", "onOpenPartiallyDownloadedFile: not implemented");
    }

    /**
     * Renames an item for a peer on a new thread. The cleaned name and a bundle with the device,
     * category path, new name and old Uri go to FilesObserver.rename. On success rename returns a
     * bundle, and "newUri" is read from it. Success with a readable new item reports that item.
     * Success without a bundle, or FAIL, reports DTERR_FAILED and logs analytics.
     * USER_RESPONSE_REQUIRED only tells the library FSERR_CONFIRMATION_NEEDED.
     */
    @Override
    public void onFileRename(final String devID, final String forPathID, final String oldPath, final String newPath) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String valideNewName = Utils.FileSystem.ValidatePath(newPath);
                Uri oldFullPath = Uri.parse(oldPath);

                Bundle data = new Bundle();
                data.putString("devId", devID);
                data.putString("catPath", forPathID);
                data.putString("newName", valideNewName);
                data.putParcelable("oldUri", oldFullPath);

                FileActionResultInfo result = FilesObserver.rename(CatchApplication.getAppContext(), CatchApplication.getCurrentActivity(), oldFullPath, valideNewName, data);
                if (result.result == FileActionResult.SUCCESS) {
                    if (result.bundle != null) {
                        Uri newFileUri = result.bundle.getParcelable("newUri");
                        FSItem newItem = null;
                        if (newFileUri != null) {
                            BaseItem index = FilesObserver.getItem(CatchApplication.getAppContext(), newFileUri);
                            if (index != null)
                                newItem = Utils.Convertor.BaseItemToFSItem(index, forPathID);
                        }
                        DTError error = DTError.DTERR_SUCCESS;
                        // When the new item cannot be read back, the rename is reported as
                        // DTERR_FAILED, but this branch logs no analytics event.
                        if (newItem == null) error = DTError.DTERR_FAILED;
                        CatchApplication.getConnectionLibHandler().NotifyFileRenamed(devID, oldPath, newItem, error.getValue());
                        CatchApplication.getEventsHelper().onFileRenamed(devID, oldFullPath, valideNewName, error);
                    } else {
                        DTError error = DTError.DTERR_FAILED;
                        CatchApplication.getConnectionLibHandler().NotifyFileRenamed(devID, oldPath, null, error.getValue());
                        CatchApplication.getEventsHelper().onFileRenamed(devID, Uri.parse(oldPath), valideNewName, error);
                        Bundle bundle = new Bundle();
                        bundle.putString(AnalyticsHelper.KEY_ERROR, error.name());
                        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_ME_RENAME_FILE, bundle);
                    }
                } else if (result.result == FileActionResult.FAIL) {
                    DTError error = DTError.DTERR_FAILED;
                    CatchApplication.getConnectionLibHandler().NotifyFileRenamed(devID, oldPath, null, error.getValue());
                    CatchApplication.getEventsHelper().onFileRenamed(devID, Uri.parse(oldPath), valideNewName, error);
                    Bundle bundle = new Bundle();
                    bundle.putString(AnalyticsHelper.KEY_ERROR, error.name());
                    CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_ME_RENAME_FILE, bundle);
                } else if (result.result == FileActionResult.USER_RESPONSE_REQUIRED) {
                    CatchApplication.getConnectionLibHandler().NotifyFileRenamed(devID, oldPath, null, DTError.FSERR_CONFIRMATION_NEEDED.getValue());
                }
            }
        });
        thread.start();
    }

    @Override
    public void onRenameFileStarted(String devID) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers) {
                i.onRenameFileStarted(devID);
            }
        }
    }

    @Override
    public void onRenameFileFinished(String devID, String forPathID, FSItem oldObject, int newSize) {
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers) {
                i.onRenameFileFinished(devID, forPathID, oldObject, newSize);
            }
        }
    }

    /**
     * Событие происходит перед открытием потока на чтение
     *
     * @param ti             информация о текущей задаче
     * @param path           путь к файлу
     * @param connDeviceInfo информация об устройстве
     */
    @Override
    public void onSmbStartedGettingStream(TaskIdent ti, String path, ConnDeviceInfo connDeviceInfo) {
        synchronized (fileStreamResponseHandlers) {
            for (IFileStreamResponseHandler i : fileStreamResponseHandlers) {
                i.onSmbStartedGettingStream(ti, path, connDeviceInfo);
            }
        }
    }

    /**
     * Вызывается после закрытия потока на чтение
     *
     * @param ti        информация о текущей задаче
     * @param path      путь к файлу
     * @param errorCode код ошибки
     */
    @Override
    public void onSmbFinishedGettingStream(TaskIdent ti, String path, int errorCode) {
        synchronized (fileStreamResponseHandlers) {
            for (IFileStreamResponseHandler i : fileStreamResponseHandlers) {
                i.onSmbFinishedGettingStream(ti, path, errorCode);
            }
        }
    }

    @Override
    public void onStreamClosed(TaskIdent taskIdent, int errorCode) {
    }

    @Override
    public void onWillBeSentToAnotherCategory(String devID) {
    }

    /**
     * Returns a new random UUID string on each call; nothing is cached.
     */
    @Override
    public String GetUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * For an album path, the first media item of the album is the thumbnail source, and an empty
     * album is reported at once as FSERR_NO_ACCESS_TO_FILE. The rest runs on the main looper,
     * because Glide requires into() with a target to be called on the main thread.
     */
    @Override
    public void onCreateThumbnail(String forDevID, final String path, final FileFormat format) {
        Uri uri = Uri.parse(path);
        boolean isAlbum = false;
        if (path.contains("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}")) {
            uri = FilesObserver.Media.getFirstMediaUriInAlbum(CatchApplication.getAppContext(), Utils.GetAlbumBucketIdFromUri(path));
            if (uri == null) {
                CatchApplication.getConnectionLibHandler().NotifyThumbnailCreated(forDevID, "", path, false, DTError.FSERR_NO_ACCESS_TO_FILE.getValue(), format);
                return;
            }
            isAlbum = true;
        }
        final Uri thumbUri = uri;
        final boolean thumbIsAlbum = isAlbum;

        new Handler(CatchApplication.getAppContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A default format requests 300 × 300 from Glide. The small-image check below
                // still compares against the format's own width and height.
                int w = format.getWidth();
                int h = format.getHeight();
                if (format.isDefault()) {
                    w = 300;
                    h = 300;
                }
                InputStream in = FilesObserver.openInputStream(CatchApplication.getAppContext(), thumbUri);
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true; // obtain the size of the image, without loading it in memory
                BitmapFactory.decodeStream(in, null, bmOptions);
                // When the stream cannot be decoded, the bounds stay -1. That fails the
                // small-image check, so the item goes to Glide.
                int photoHeight = bmOptions.outHeight;
                int photoWidth = bmOptions.outWidth;

                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Изображение меньше запрошенного размера - отдаём оригинал
                if (photoHeight != -1 && photoWidth != -1 && photoWidth < format.getWidth() && photoHeight < format.getHeight()) {
                    CatchApplication.getConnectionLibHandler().NotifyThumbnailCreated(forDevID, thumbUri.toString(), thumbUri.toString(), false, DTError.DTERR_SUCCESS.getValue(), format);
                } else {
                    // centerInside is applied only for non-default formats. A default request is
                    // loaded at the SimpleTarget's 300 × 300 size without it.
                    RequestBuilder<Bitmap> bitmapRequestBuilder = Glide.with(CatchApplication.getAppContext()).asBitmap();
                    if (!format.isDefault())
                        bitmapRequestBuilder.centerInside();
                    bitmapRequestBuilder.load(thumbUri)
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    Log.w("!!!!!!!!!!", "NotifyThumbnailCreated: DTERR_FAILED onLoadFailed " + e.getMessage());
                                    CatchApplication.getConnectionLibHandler().NotifyThumbnailCreated(forDevID, "", thumbUri.toString(), false, DTError.DTERR_FAILED.getValue(), format);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    // Returning false lets Glide deliver the bitmap to the
                                    // SimpleTarget below.
                                    return false;
                                }
                            }).into(new SimpleTarget<Bitmap>(w, h) {
                        @Override
                        public void onResourceReady(Bitmap resource,
                                                    Transition<? super Bitmap> transition) {
                            // For albums the thumbnail is reported under the album path the peer
                            // asked for, not under the first item's Uri.
                            String currentPath = thumbUri.toString();
                            if (thumbIsAlbum)
                                currentPath = path;
                            try {
                                File appFolder = CatchApplication.getAppContext().getFilesDir();
                                File thumbnailFolder = new File(appFolder, "thumbnails");
                                thumbnailFolder.mkdirs();
                                // The thumbnail gets a random name in filesDir/thumbnails, and a
                                // new random name is drawn until no file has it. A failed
                                // createNewFile reports FSERR_NO_ACCESS_TO_STORAGE.
                                File thumbnail = new File(thumbnailFolder, String.valueOf(new Random().nextInt(Integer.MAX_VALUE)) + ".jpg");
                                while (thumbnail.exists()) {
                                    thumbnail = new File(thumbnailFolder, String.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
                                }
                                if (!thumbnail.createNewFile()) {
                                    CatchApplication.getConnectionLibHandler().NotifyThumbnailCreated(forDevID, "", currentPath, false, DTError.FSERR_NO_ACCESS_TO_STORAGE.getValue(), format);
                                    return;
                                }
                                FileOutputStream out = new FileOutputStream(thumbnail);
                                // A bitmap with alpha is saved as PNG, which keeps transparency
                                // and ignores the quality value; other bitmaps are saved as JPEG
                                // at quality 92.
                                if (resource.hasAlpha())
                                    resource.compress(Bitmap.CompressFormat.PNG, 92, out);
                                else
                                    resource.compress(Bitmap.CompressFormat.JPEG, 92, out);
                                out.flush();
                                out.close();
                                CatchApplication.getConnectionLibHandler().NotifyThumbnailCreated(forDevID, Uri.fromFile(thumbnail).toString(), currentPath, true, DTError.DTERR_SUCCESS.getValue(), format);
                            } catch (Exception e) {
                                e.printStackTrace();
                                CatchApplication.getConnectionLibHandler().NotifyThumbnailCreated(forDevID, "", currentPath, false, DTError.DTERR_FAILED.getValue(), format);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public String GetThumbnailDBFilePath() {
        File appFolder = CatchApplication.getAppContext().getCacheDir();
        if (appFolder != null) {
            File database = new File(appFolder, "thumbnail.db");
            try {
                if (!database.exists())
                    database.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return Uri.fromFile(database).toString();
        }
        return null;
    }

    @Override
    public String GetThumbnailStorageUri(String deviceId) {
        File file = new File(FileManager.THUMBNAILS_FOLDER_URI.getPath(), deviceId);
        file.mkdirs();
        return Uri.fromFile(file).toString();
    }

    @Override
    public void onThumbnailGot(String deviceId, String path, String thumbPath, int errorCode) {
        // Browse response handlers hear the thumbnail first, then the dedicated thumbnail
        // listeners.
        synchronized (browseResponseHandlers) {
            for (var i : browseResponseHandlers) {
                i.onThumbnailGot(deviceId, path, thumbPath, errorCode);
            }
        }
        synchronized (thumbnailGotHandlers) {
            for (var i : thumbnailGotHandlers) {
                i.onThumbnailGot(deviceId, path, thumbPath, errorCode);
            }
        }
    }

    @Override
    public void onGetBackupCategories(String forDevID, String macSessionID) {
        // Unlike onRequestCategories, this runs on the caller's thread and passes true to
        // GetAllCategories. Single categories are ignored; only the full array is sent, with
        // FSERR_NO_CATEGORIES_FOUND when it is empty.
        Utils.GetAllCategories(CatchApplication.getAppContext(), true,
                new ICategoryFound() {
                    @Override
                    public void onCategoryFound(FTFSCategory category) {
                    }

                },
                new IAllCategoriesFound() {
                    @Override
                    public void onAllCategoriesFound(FTFSCategory[] categories) {
                        if (categories.length == 0) {
                            CatchApplication.getConnectionLibHandler().SendBackupCategories(forDevID, categories, DTError.FSERR_NO_CATEGORIES_FOUND.getValue());
                        } else {
                            CatchApplication.getConnectionLibHandler().SendBackupCategories(forDevID, categories, DTError.DTERR_SUCCESS.getValue());
                        }
                    }
                });
    }

    @Override
    public void onBackupCreationInitStarted(String devID) {
        synchronized (backupResponseHandlers) {
            for (var i : backupResponseHandlers) {
                i.onBackupCreationInitStarted(devID);
            }
        }
    }

    @Override
    public void onBackupCreationInitFinished(String devID, ConnDeviceInfo connDeviceInfo, int error) {
        synchronized (backupResponseHandlers) {
            for (var i : backupResponseHandlers) {
                i.onBackupCreationInitFinished(devID, connDeviceInfo, DTError.getById(error));
            }
        }
        // The stored device record is removed on DTERR_EXPECTED_DEVID_DIFFERS only after the
        // handlers have been told; onBackupTaskCreationFinished does the same.
        if (DTError.getById(error) == DTError.DTERR_EXPECTED_DEVID_DIFFERS) {
            SQLiteController.getInstance().RemoveDevice(devID);
        }
    }

    @Override
    public void onBackupCategoriesGot(String devID, FTFSCategory[] categories, int error) {
        synchronized (backupResponseHandlers) {
            for (var i : backupResponseHandlers) {
                i.onBackupCategoriesGot(devID, categories, DTError.getById(error));
            }
        }
    }


    @Override
    public void onBackupTaskCreationStarted(String devID, ConnDeviceInfo connDeviceInfo) {
        synchronized (backupResponseHandlers) {
            for (var i : backupResponseHandlers) {
                i.onBackupTaskCreationStarted(devID, connDeviceInfo);
            }
        }
    }

    @Override
    public void onBackupTaskCreationFinished(String devID, int error) {
        synchronized (backupResponseHandlers) {
            for (var i : backupResponseHandlers) {
                i.onBackupTaskCreationFinished(devID, DTError.getById(error));
            }
        }
        if (DTError.getById(error) == DTError.DTERR_EXPECTED_DEVID_DIFFERS) {
            SQLiteController.getInstance().RemoveDevice(devID);
        }
    }

    @Override
    public void onSmbStartedBackupTaskCreation(String deviceId, ConnDeviceInfo connDeviceInfo) {
        // The service is started before backup-request handlers and the events helper are told
        // that a peer is creating a backup task.
        if (!isMightyServiceRunning) {
            initializeMightyService();
        }
        synchronized (backupRequestHandlers) {
            for (var i : backupRequestHandlers) {
                i.onSmbStartedBackupTaskCreation(deviceId, connDeviceInfo);
            }
        }
        CatchApplication.getEventsHelper().onSmbStartedBackupTaskCreation(deviceId, connDeviceInfo);
    }

    @Override
    public void onSmbFinishedBackupTaskCreation(String deviceId, int error) {
        synchronized (backupRequestHandlers) {
            for (var i : backupRequestHandlers) {
                i.onSmbFinishedBackupTaskCreation(deviceId, DTError.getById(error));
            }
        }
        CatchApplication.getEventsHelper().onSmbFinishedBackupTaskCreation(deviceId, DTError.getById(error));
    }

    @Override
    public void onRequestFolders(String forDevID, String macSessionID, String path) {
        // Runs on the caller's thread, with true as the flag. macSessionID fills the argument that
        // onRequestContent fills with the category.
        Utils.GetContent(CatchApplication.getAppContext(), macSessionID, path, true, new IContentFound() {
            @Override
            public void onContentFound(FSItem parentFSIndex, FSItem[] childrenFSIndexes, DTError dtError) {
                CatchApplication.getConnectionLibHandler().SendFoldersList(forDevID, parentFSIndex, childrenFSIndexes, dtError.getValue());
            }
        });
    }

    @Override
    public void onRequestFoldersStarted(String devID) {
        synchronized (backupResponseHandlers) {
            for (var i : backupResponseHandlers) {
                i.onRequestFoldersStarted(devID);
            }
        }
    }

    @Override
    public void onRequestFoldersFinished(String devID, FSItem items[], int error) {
        synchronized (backupResponseHandlers) {
            for (var i : backupResponseHandlers) {
                i.onRequestFoldersFinished(devID, items, DTError.getById(error));
            }
        }
    }

    @Override
    public void onBackupTaskRemoved(BackupTaskBaseInfo task) {
        synchronized (backupTaskChangedHandlers) {
            for (var i : backupTaskChangedHandlers) {
                i.onBackupTaskRemoved(task);
            }
        }
    }

    @Override
    public void onBackupTaskAdded(BackupTaskInfo task) {
        synchronized (backupTaskChangedHandlers) {
            for (var i : backupTaskChangedHandlers) {
                i.onBackupTaskAdded(task);
            }
        }
    }

    @Override
    public void onBackupTaskLastStatusUpdated(BackupTaskBaseInfo task, int changingEvent, int error) {
        synchronized (backupTaskChangedHandlers) {
            for (var i : backupTaskChangedHandlers) {
                // The library's int codes are turned into BackupTaskChangingEvent and DTError
                // values before the backup-task listeners see them.
                i.onBackupTaskLastStatusUpdated(task, BackupTaskChangingEvent.getById(changingEvent), DTError.getById(error));
            }
        }
    }

    @Override
    public void onBackupTaskCurrentStatusUpdated(BackupTaskBaseInfo task, int error) {
    }

    @Override
    public void onBackupTaskLastBackupTimeUpdated(BackupTaskBaseInfo task, long time) {
        synchronized (backupTaskChangedHandlers) {
            for (var i : backupTaskChangedHandlers) {
                i.onBackupTaskLastBackupTimeUpdated(task, time);
            }
        }
    }

    @Override
    public void onBackupTasksRemoveFinished(int error) {
        synchronized (backupResponseHandlers) {
            for (var i : backupResponseHandlers) {
                i.onBackupTaskRemoveFinished(DTError.getById(error));
            }
        }
    }

    @Override
    public int onCommitBackupTask(BackupTaskInfo task) {
        // When the battery-optimization warning applies, MainActivity is opened with the
        // background-restriction action. FLAG_ACTIVITY_NEW_TASK is required because the
        // application context is not an activity.
        boolean shouldShowBackgroundRestrictionWarning = Utils.ShouldShowBatteryOptimizationWarning(CatchApplication.getAppContext());
        if (shouldShowBackgroundRestrictionWarning) {
            Intent intent = new Intent(CatchApplication.getAppContext(), MainActivity.class);
            intent.setAction("DSCatchappRequestBackgroundRestrictionDlg");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CatchApplication.getAppContext().startActivity(intent);
        }

        Bundle bundle = new Bundle();
        // A task with an interval logs only the readable interval. A task run at a time of day
        // logs that time, plus the names of the days when the day bitmask is not zero, plus the
        // delete-after-sync flag.
        if (task.getEvery() > 0) {
            bundle.putString(AnalyticsHelper.KEY_INTERVAL_EVERY, UtilsCommon.Convertor.msToReadableTimeHrMin(task.getEvery()));
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // The time zone's raw offset and today's DST offset are added to getDailyAt before
            // formatting. Example: dailyAt 3600000 in a zone at +2 h with no DST gives 10800000
            // ms, three hours.
            int offset = c.getTimeZone().getRawOffset();
            int offsetDaylightSavingTime = c.get(Calendar.DST_OFFSET);
            if (task.getDays() == 0) {
                bundle.putString(AnalyticsHelper.KEY_INTERVAL_DAILY, UtilsCommon.Convertor.msToReadableTimeHrMin(task.getDailyAt() + (long) offset + (long) offsetDaylightSavingTime));
            } else {
                bundle.putString(AnalyticsHelper.KEY_INTERVAL_DAYS, UtilsCommon.getShortNameForDaysBitmask(Locale.ENGLISH,  task.getDays()));
                bundle.putString(AnalyticsHelper.KEY_INTERVAL_DAYS_TIME, UtilsCommon.Convertor.msToReadableTimeHrMin(task.getDailyAt() + (long) offset + (long) offsetDaylightSavingTime));
            }
            bundle.putBoolean(AnalyticsHelper.KEY_REMOVE_FILES_AFTER_SEND, task.getIsDeleteOnSync());
        }
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BACKUP_TASK_CREATED, bundle);

        // The job is scheduled, and its error code is both passed to the events helper and
        // returned to the library.
        int errorFromJobCreation = BackupTasksHelper.ScheduleJob(CatchApplication.getAppContext(), task, false).getValue();
        CatchApplication.getEventsHelper().onCommitBackupTask(task, DTError.getById(errorFromJobCreation));
        return errorFromJobCreation;
    }

    @Override
    public int onRemoveBackupTask(BackupTaskBaseInfo task) {
        // Both calls hand the task to BackupTasksHelper and return its result as the library's int
        // code.
        return BackupTasksHelper.CancelJob(task).getValue();
    }

    @Override
    public int onStartBackupTaskNow(BackupTaskBaseInfo task) {
        return BackupTasksHelper.StartExistingJobNow(task).getValue();
    }

    @Override
    public void onBackupTaskStarted(BackupTaskBaseInfo task) {
        // Progress listeners are keyed by GetJobTag(task), so only those registered under this
        // task's tag hear it; the events helper is told afterwards in every case.
        synchronized (backupProgressHandlers) {
            if (backupProgressHandlers.containsKey(BackupTaskBaseInfo.GetJobTag(task))) {
                List<IBackupProgressHandler> list = backupProgressHandlers.get(BackupTaskBaseInfo.GetJobTag(task));
                if (list != null) {
                    for (var i : list) {
                        i.onBackupTaskStarted(task);
                    }
                }
            }
        }
        CatchApplication.getEventsHelper().onBackupTaskStarted(task);
    }

    /**
     * Order of work: remove the stored device on DTERR_EXPECTED_DEVID_DIFFERS, log analytics, tell
     * the progress listeners for this task's tag, tell the events helper and the execution
     * listeners, and finally reschedule the task if the library still returns it.
     */
    @Override
    public void onBackupTaskFinished(BackupTaskBaseInfo task, int error) {
        Log.w("!!!!!!!!!!", "onBackupTaskFinished: " + error);
        DTError dtError = DTError.getById(error);
        if (dtError == DTError.DTERR_EXPECTED_DEVID_DIFFERS) {
            SQLiteController.getInstance().RemoveDevice(task.getDestinationDeviceId());
        }
        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsHelper.KEY_ERROR, dtError.name());
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BACKUP_TASK_FINISHED, bundle);
        synchronized (backupProgressHandlers) {
            if (backupProgressHandlers.size() != 0) {
                if (backupProgressHandlers.containsKey(BackupTaskBaseInfo.GetJobTag(task))) {
                    List<IBackupProgressHandler> list = backupProgressHandlers.get(BackupTaskBaseInfo.GetJobTag(task));
                    if (list != null) {
                        for (var i : list) {
                            i.onBackupTaskFinished(task, dtError);
                        }
                    }
                }
            }
        }
        CatchApplication.getEventsHelper().onBackupTaskFinished(task, dtError);
        CatchApplication.getCallbackHandler().fireBackupExecutionFinished(task);
        BackupTaskInfo backupTaskInfo = CatchApplication.getConnectionLibHandler().GetBackupTaskById(task);
        if (backupTaskInfo != null) {
            FinishAndRescheduleBackupTask(backupTaskInfo, dtError);
        }
    }

    private void FinishAndRescheduleBackupTask(BackupTaskInfo backupTask, DTError error) {
        if (backupTask == null) return;
        // A cancellation by either side counts as a clean finish. Any other non-success sets
        // finishedWithError, which ScheduleJob receives for the next run. Example:
        // FSERR_FILESYSTEM gives true, and DTERR_CANCELED_BY_REMOTE gives false.
        boolean finishedWithError = (error != DTError.DTERR_SUCCESS &&
                error != DTError.DTERR_CANCELED_BY_USER &&
                error != DTError.DTERR_CANCELED_BY_REMOTE);
        BackupTasksHelper.ScheduleJob(CatchApplication.getAppContext(), backupTask, finishedWithError);
    }

    @Override
    public String GetBackupLogFileUri(BackupTaskBaseInfo task) {
        File appFolder = CatchApplication.getAppContext().getFilesDir();
        if (appFolder != null) {
            // There is one log file per destination device and task id in filesDir, named
            // "backupLog_" plus both ids. createNewFile leaves an existing file as it is, and the
            // Uri is returned even if creation fails.
            File logFile = new File(appFolder, "backupLog_" + task.getDestinationDeviceId() + "_" + task.getTaskId());
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return Uri.fromFile(logFile).toString();
        }
        return null;
    }

    @Override
    public void onSendingBackupProgress(BackupTaskBaseInfo task, TaskProgressInfo progress) {
        synchronized (backupProgressHandlers) {
            if (backupProgressHandlers.containsKey(BackupTaskBaseInfo.GetJobTag(task))) {
                for (var i : backupProgressHandlers.get(BackupTaskBaseInfo.GetJobTag(task))) {
                    i.onSendingBackupProgress(task, progress);
                }
            }
        }
        // Sending progress also goes to the events helper, while receiving progress below reaches
        // only the tag's listeners.
        CatchApplication.getEventsHelper().onSendingBackupProgress(task, progress);
    }

    @Override
    public void onReceivingBackupProgress(BackupTaskBaseInfo task, TaskProgressInfo progress) {
        synchronized (backupProgressHandlers) {
            if (backupProgressHandlers.containsKey(BackupTaskBaseInfo.GetJobTag(task))) {
                for (var i : backupProgressHandlers.get(BackupTaskBaseInfo.GetJobTag(task))) {
                    i.onReceivingBackupProgress(task, progress);
                }
            }
        }
    }


    /**
     * Adding is idempotent: a handler already in the list, by equals, is not added again, so each
     * listener gets each event once. The other add methods follow the same rule.
     */
    public void addDeviceFoundHandler(IDeviceFound handler) {
        synchronized (deviceFoundHandlers) {
            if (!deviceFoundHandlers.contains(handler))
                deviceFoundHandlers.add(handler);
        }
    }

    public void removeDeviceFoundHandler(IDeviceFound handler) {
        synchronized (deviceFoundHandlers) {
            if (deviceFoundHandlers.contains(handler))
                deviceFoundHandlers.remove(handler);
        }
    }

    public void addFileTransferHandler(IFileTransfer handler) {
        synchronized (fileTransferHandlers) {
            if (!fileTransferHandlers.contains(handler))
                fileTransferHandlers.add(handler);
        }
    }

    public void removeFileTransferHandler(IFileTransfer handler) {
        synchronized (fileTransferHandlers) {
            if (fileTransferHandlers.contains(handler))
                fileTransferHandlers.remove(handler);
        }
    }

    public void addFileSendingFinishedHandler(IFileSendingFinished handler) {
        synchronized (fileSendingFinishedHandlers) {
            if (!fileSendingFinishedHandlers.contains(handler))
                fileSendingFinishedHandlers.add(handler);
        }
    }

    /**
     * This overload takes an IFileSendingFinished and removes it from the finished-listener list,
     * not from the transfer handlers.
     */
    public void removeFileTransferHandler(IFileSendingFinished handler) {
        synchronized (fileSendingFinishedHandlers) {
            if (fileSendingFinishedHandlers.contains(handler))
                fileSendingFinishedHandlers.remove(handler);
        }
    }

    public void addTaskSendingFinishedHandler(ITaskSendingFinished handler) {
        synchronized (taskSendingFinishedHandlers) {
            if (!taskSendingFinishedHandlers.contains(handler))
                taskSendingFinishedHandlers.add(handler);
        }
    }

    public void removeTaskSendingFinishedHandler(ITaskSendingFinished handler) {
        synchronized (taskSendingFinishedHandlers) {
            if (taskSendingFinishedHandlers.contains(handler))
                taskSendingFinishedHandlers.remove(handler);
        }
    }

    public void addBrowseResponseHandler(IBrowseResponseHandler handler) {
        synchronized (browseResponseHandlers) {
            if (!browseResponseHandlers.contains(handler))
                browseResponseHandlers.add(handler);
        }
    }

    public void removeBrowseResponseHandler(IBrowseResponseHandler handler) {
        synchronized (browseResponseHandlers) {
            browseResponseHandlers.remove(handler);
        }
    }

    public void addBrowseRequestHandler(IBrowseRequestHandler handler) {
        synchronized (browseRequestHandlers) {
            if (!browseRequestHandlers.contains(handler))
                browseRequestHandlers.add(handler);
        }
    }

    public void removeBrowseRequestHandler(IBrowseRequestHandler handler) {
        synchronized (browseRequestHandlers) {
            browseRequestHandlers.remove(handler);
        }
    }

    public void addBrowseDownloadHandler(IBrowseDownloadHandler handler) {
        synchronized (browseDownloadHandlers) {
            if (!browseDownloadHandlers.contains(handler))
                browseDownloadHandlers.add(handler);
        }
    }

    public void removeBrowseDownloadHandler(IBrowseDownloadHandler handler) {
        synchronized (browseDownloadHandlers) {
            browseDownloadHandlers.remove(handler);
        }
    }

    public void addBackupResponseHandler(IBackupResponseHandler handler) {
        synchronized (backupResponseHandlers) {
            if (!backupResponseHandlers.contains(handler))
                backupResponseHandlers.add(handler);
        }
    }

    public void removeBackupResponseHandler(IBackupResponseHandler handler) {
        synchronized (backupResponseHandlers) {
            backupResponseHandlers.remove(handler);
        }
    }

    public void addBackupRequestHandler(IBackupRequestHandler handler) {
        synchronized (backupRequestHandlers) {
            if (!backupRequestHandlers.contains(handler))
                backupRequestHandlers.add(handler);
        }
    }

    public void removeBackupRequestHandler(IBackupRequestHandler handler) {
        synchronized (backupRequestHandlers) {
            backupRequestHandlers.remove(handler);
        }
    }

    /**
     * Listeners are grouped by job tag. The first handler for a tag creates the tag's list, and
     * later ones are appended unless already present. Example: adding A and B under tag "x" and
     * then A again leaves [A, B].
     */
    public void addBackupProgressHandler(String tag, IBackupProgressHandler handler) {
        synchronized (backupProgressHandlers) {
            if (backupProgressHandlers.containsKey(tag)) {
                for (var i : backupProgressHandlers.entrySet()) {
                    if (i.getKey().equals(tag)) {
                        if (!i.getValue().contains(handler)) {
                            backupProgressHandlers.get(tag).add(handler);
                        }
                        break;
                    }
                }
            } else {
                LinkedList<IBackupProgressHandler> list = new LinkedList<>();
                list.add(handler);
                backupProgressHandlers.put(tag, list);
            }
        }
    }

    /**
     * The tag's entry is dropped when its last listener is removed, so a tag with no listeners has
     * no entry in the map.
     */
    public void removeBackupProgressHandler(String tag, IBackupProgressHandler handler) {
        synchronized (backupProgressHandlers) {
            if (backupProgressHandlers.containsKey(tag)) {
                backupProgressHandlers.get(tag).remove(handler);
                if (backupProgressHandlers.get(tag).size() == 0)
                    backupProgressHandlers.remove(tag);
            }
        }
    }

    public void addBackupTaskChangedHandler(IBackupTaskChangedHandler handler) {
        synchronized (backupTaskChangedHandlers) {
            if (!backupTaskChangedHandlers.contains(handler))
                backupTaskChangedHandlers.add(handler);
        }
    }

    public void removeBackupTaskChangedHandler(IBackupTaskChangedHandler handler) {
        synchronized (backupTaskChangedHandlers) {
            backupTaskChangedHandlers.remove(handler);
        }
    }

    public void addBackupExecutionHandler(IBackupExecutionEvents handler) {
        synchronized (backupExecutionHandlers) {
            if (!backupExecutionHandlers.contains(handler))
                backupExecutionHandlers.add(handler);
        }
    }

    public void removeBackupExecutionHandler(IBackupExecutionEvents handler) {
        synchronized (backupExecutionHandlers) {
            backupExecutionHandlers.remove(handler);
        }
    }

    /**
     * Called from onBackupTaskFinished after the events helper, so execution listeners hear about
     * a finished backup before the task is rescheduled.
     */
    public void fireBackupExecutionFinished(BackupTaskBaseInfo task) {
        synchronized (backupExecutionHandlers) {
            for (var i : backupExecutionHandlers) {
                i.onBackupFinished(task);
            }
        }
    }

    public void addFileStreamResponseHandler(IFileStreamResponseHandler handler) {
        synchronized (fileStreamResponseHandlers) {
            if (!fileStreamResponseHandlers.contains(handler))
                fileStreamResponseHandlers.add(handler);
        }
    }

    public void removeFileStreamResponseHandler(IFileStreamResponseHandler handler) {
        synchronized (fileStreamResponseHandlers) {
            fileStreamResponseHandlers.remove(handler);
        }
    }

    public void addOpenRemoteFileHandler(IOpenRemoteFile handler) {
        synchronized (openRemoteFileHandlers) {
            if (!openRemoteFileHandlers.contains(handler))
                openRemoteFileHandlers.add(handler);
        }
    }

    public void removeOpenRemoteFileHandler(IOpenRemoteFile handler) {
        synchronized (openRemoteFileHandlers) {
            openRemoteFileHandlers.remove(handler);
        }
    }

    public void addThumbnailGotHandler(IThumbnailGot handler) {
        synchronized (thumbnailGotHandlers) {
            if (!thumbnailGotHandlers.contains(handler))
                thumbnailGotHandlers.add(handler);
        }
    }

    public void removeThumbnailGotHandler(IThumbnailGot handler) {
        synchronized (thumbnailGotHandlers) {
            thumbnailGotHandlers.remove(handler);
        }
    }

    /**
     * Stops the library and clears the init flag, so InitLib does not return early, then starts it
     * again with the error panel enabled.
     */
    public void ReInitLib() {
        CatchApplication.getConnectionLibHandler().Stop();
        ConnectionLibStatus.getInstance().setInited(false);
        InitLib(true);
    }

    /**
     * Does nothing while ConnectionLibStatus reports the library as started. It acquires the
     * multicast lock first, then starts the library with this device's id, the configured port and
     * the Android device type, and stores the result. With showErrorPanel, a failure broadcasts
     * "DSCatchappInitErrorAction" with the port, and a success broadcasts
     * "DSCatchappHideErrorPanelAction". Job matching runs after either outcome.
     */
    public void InitLib(boolean showErrorPanel) {
        if (ConnectionLibStatus.getInstance().isInited())
            return;
        AcquireMulticastLock();
        boolean success = CatchApplication.getConnectionLibHandler().InitLib(Utils.GetDeviceId(CatchApplication.getAppContext()), Settings.getPort(CatchApplication.getAppContext()), DeviceType.eAndroidDevType);
        ConnectionLibStatus.getInstance().setInited(success);
        if (showErrorPanel) {
            if (!success) {
                Intent intent = new Intent("DSCatchappInitErrorAction");
                intent.putExtra("port", Settings.getPort(CatchApplication.getAppContext()));
                CatchApplication.getAppContext().sendBroadcast(intent);
            } else {
                Intent intent = new Intent("DSCatchappHideErrorPanelAction");
                CatchApplication.getAppContext().sendBroadcast(intent);
            }
        }
        SynchronizeTasksAndSchedulerJobs();
    }

    public void InitLib() {
        InitLib(true);
    }

    /**
     * Matches pending JobScheduler jobs with library backup tasks by destination device id, source
     * device id and task id read from each job's extras. The first pass cancels jobs that have no
     * library task, through onRemoveBackupTask. The second pass schedules a job for each task that
     * has none. Example: jobs {T1, T9} and tasks {T1, T2} cancel T9, schedule T2 and leave T1. The
     * second pass reuses the job list fetched before the first.
     */
    public void SynchronizeTasksAndSchedulerJobs() {
        Log.v("CallBackHelper", "SynchronizeTasksAndSchedulerJobs");
        List<BackupTaskInfo> backupTasksFromLib = new LinkedList<>(Arrays.asList(CatchApplication.getConnectionLibHandler().GetBackupTasks()));
        JobScheduler scheduler = (JobScheduler) CatchApplication.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null)
            return;
        List<JobInfo> allSchedulerJobs = scheduler.getAllPendingJobs();
        //Delete jobs that doesn't have tasks in lib
        Iterator<JobInfo> jobInfoIterator = allSchedulerJobs.iterator();
        while (jobInfoIterator.hasNext()) {
            JobInfo currentJobInfo = jobInfoIterator.next();
            String taskId = currentJobInfo.getExtras().getString("taskId");
            String destinationDeviceId = currentJobInfo.getExtras().getString("destinationDeviceId");
            String sourceDeviceId = currentJobInfo.getExtras().getString("sourceDeviceId");
            BackupTaskBaseInfo taskDataFromScheduledJob = new BackupTaskBaseInfo(destinationDeviceId, sourceDeviceId, taskId);
            boolean found = false;
            for (BackupTaskInfo backupTaskInfo : backupTasksFromLib) {
                if (taskDataFromScheduledJob.equals(backupTaskInfo)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                onRemoveBackupTask(taskDataFromScheduledJob);
            }
        }
        //Add tasks that doesn't hve jobs
        Iterator<BackupTaskInfo> backupMapIterator = backupTasksFromLib.iterator();
        while (backupMapIterator.hasNext()) {
            BackupTaskInfo backupTaskFromLib = backupMapIterator.next();
            boolean found = false;
            Iterator<JobInfo> scheduledJobInfoIterator = allSchedulerJobs.iterator();
            while (scheduledJobInfoIterator.hasNext()) {
                JobInfo currentJobInfo = scheduledJobInfoIterator.next();
                String destinationDeviceId = currentJobInfo.getExtras().getString("destinationDeviceId");
                String sourceDeviceId = currentJobInfo.getExtras().getString("sourceDeviceId");
                String taskId = currentJobInfo.getExtras().getString("taskId");
                BackupTaskBaseInfo scheduledBackupTaskData = new BackupTaskBaseInfo(destinationDeviceId, sourceDeviceId, taskId);
                if (scheduledBackupTaskData.equals(backupTaskFromLib)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                BackupTasksHelper.ScheduleJob(CatchApplication.getAppContext(), backupTaskFromLib, false);
            }
        }
    }

    /**
     * Kept so a later InitLib sees a lock that is still held and does not create another.
     */
    private WifiManager.MulticastLock multicastLock;

    /**
     * Android Wi-Fi filters incoming multicast packets unless a MulticastLock is held. A lock that
     * is already held is kept. Otherwise a new reference-counted lock is created and acquired, and
     * if acquire throws IllegalStateException it is released again when it reports held.
     */
    private void AcquireMulticastLock() {
        WifiManager wifiManager = (WifiManager) CatchApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return;
        if (multicastLock != null && multicastLock.isHeld())
            return;
        multicastLock = wifiManager.createMulticastLock("catchappMulticastLock");
        multicastLock.setReferenceCounted(true);
        try {
            multicastLock.acquire();
        } catch (IllegalStateException e) {
            if (multicastLock.isHeld())
                multicastLock.release();
        }
    }


    @Override
    public void onConnected() {
        // Each time the network connects, the library announces this device again.
        CatchApplication.getConnectionLibHandler().NotifyAboutMyself();
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * Starts MightyService as a foreground service with action "initAction". It then polls
     * isMightyServiceRunning every 50 ms, at most 20 times (about one second), and returns whether
     * or not the flag became true. The calling thread is blocked for that time; an interrupt is
     * printed and the loop goes on.
     */
    private void initializeMightyService() {
        Context context = CatchApplication.getAppContext();
        Intent intent = new Intent("initAction", null, context, MightyService.class);
        ContextCompat.startForegroundService(context, intent);
        int tries = 0;
        while (!isMightyServiceRunning && tries < 20) { //wait 1000ms if not initialized
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            tries++;
        }
    }

    /**
     * Добавление uri файла, для удаления которого требуется взаимодействие с пользователем
     */
    private void addUriRequiredUserResponse(String devId, Uri albumId, Uri fileId) {
        // A null device or file Uri, or a file that cannot be resolved, records nothing, so that
        // file is never reported later. For an album, its name is looked up by bucket id before
        // taking the lock, and is null when no album matches. The file joins this device's
        // existing entry for the same album if there is one. Otherwise a new entry is made that
        // holds only this file, so single-file entries always hold exactly one file.
        if (devId == null) return;
        if (fileId == null) return;
        BaseItem fileItem = FilesObserver.getItem(CatchApplication.getAppContext(), fileId);
        if (fileItem == null) return;
        DeleteFileInfo fileInfo = new DeleteFileInfo(fileId, fileItem.getName());
        DeleteFileInfo albumInfo = null;
        if (albumId != null) {
            String albumName = null;
            List<ImageAlbumInfo> albumInfoList = FilesObserver.Media.getAllMediaAlbums(CatchApplication.getAppContext());
            for (ImageAlbumInfo album : albumInfoList) {
                if (album.getBucketId() == Utils.GetAlbumBucketIdFromUri(albumId.toString())) {
                    albumName = album.getName();
                    break;
                }
            }
            albumInfo = new DeleteFileInfo(albumId, albumName);
        }
        synchronized (deleteRequestInfoList) {
            if (albumId != null) {
                DeleteRequestInfo requestInfo = null;
                for (DeleteRequestInfo info : deleteRequestInfoList) {
                    if (devId.equals(info.devId) && info.albumInfo != null && albumId.equals(info.albumInfo.getUri())) {
                        requestInfo = info;
                        requestInfo.fileInfos.add(new DeleteFileInfo(fileId, fileItem.getName()));
                        return;
                    }
                }
            }
            DeleteRequestInfo info = new DeleteRequestInfo();
            info.devId = devId;
            info.albumInfo = albumInfo;
            info.fileInfos.add(fileInfo);
            deleteRequestInfoList.add(info);
        }
        return;
    }

    /**
     * Очистка списка файлов/директорий, ожидающих подтверждение на удаление от пользователя от
     * конкретного устройства.
     */
    private void clearUriRequiredUserResponse(String devId) {
        // Matching entries are collected first and removed with removeAll, because removing inside
        // the for-each loop would break the iteration.
        List<DeleteRequestInfo> list = new ArrayList<>();
        synchronized (deleteRequestInfoList) {
            for (DeleteRequestInfo info : deleteRequestInfoList) {
                if (devId.equals(info.devId))
                    list.add(info);
            }
            deleteRequestInfoList.removeAll(list);
        }
    }

    /**
     * Takes the outcome for one confirmed file. A single-file entry completes when its only file
     * equals fileInfo. An album entry drops fileInfo, by equals, and completes when no files
     * remain. Entries from any device are matched. Example: an album entry with files a and b
     * completes on the second call, and only then is the album reported. Completed entries are
     * removed under the lock, and notices are sent after it is released. SUCCESS and FAIL are
     * reported; any other result removes the entries without a notice.
     */
    public void NotifyFileRemovedAfterUserResponse(DeleteFileInfo fileInfo, FileActionResult result) {
        List<DeleteRequestInfo> requestInfos = new ArrayList<>();
        synchronized (deleteRequestInfoList) {
            for (DeleteRequestInfo info : deleteRequestInfoList) {
                if (info.albumInfo == null) {
                    if (fileInfo.equals(info.fileInfos.get(0))) {
                        requestInfos.add(info);
                    }
                } else {
                    info.fileInfos.remove(fileInfo);
                    if (info.fileInfos.size() == 0) {
                        requestInfos.add(info);
                    }
                }
            }
            deleteRequestInfoList.removeAll(requestInfos);
        }
        for (DeleteRequestInfo info : requestInfos) {
            String devId = info.devId;
            // A single file's request has no album, so the file itself is reported.
            DeleteFileInfo albumInfo = info.albumInfo == null ? fileInfo : info.albumInfo;
            if (result == FileActionResult.SUCCESS) {
                CatchApplication.getConnectionLibHandler().NotifyFileRemoved(devId, albumInfo.getUri().toString(), DTError.DTERR_SUCCESS.getValue());
                CatchApplication.getEventsHelper().onFileRemoved(devId, albumInfo, DTError.DTERR_SUCCESS);
            } else if (result == FileActionResult.FAIL) {
                CatchApplication.getConnectionLibHandler().NotifyFileRemoved(devId, albumInfo.getUri().toString(), DTError.FSERR_NO_ACCESS_TO_FILE.getValue());
                CatchApplication.getEventsHelper().onFileRemoved(devId, albumInfo, DTError.FSERR_NO_ACCESS_TO_FILE);
            }
        }
    }

    /**
     * Класс для хранения информации об удаляемых файлах
     */
    static class DeleteRequestInfo {
        /**
         * albumInfo is null for a single-file entry, whose fileInfos then holds exactly one file.
         * An album entry gathers its files and shrinks as each one is confirmed.
         */
        public String devId = null;
        public DeleteFileInfo albumInfo = null;
        public List<DeleteFileInfo> fileInfos = new ArrayList<>();
    }
}
