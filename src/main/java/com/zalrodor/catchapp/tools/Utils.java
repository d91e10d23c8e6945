/*
 * Static helpers for palette colors, device and status strings, file-name validation,
 * battery-optimization prompts, sending files and browsing local content. Browsing and sending
 * share one path scheme. Three fixed key strings act as the albums, images and video roots, an
 * album is addressed as the albums key plus '/' plus a bucket id, and every other location is a
 * URI string. GetAllCategories and GetContent turn media-store and storage-access results into
 * FSItem lists through the nested Convertor, which builds display and formatted paths with the
 * nested FileSystem helpers. SendFiles converts selected URIs the same way, queues them on the
 * application and then starts MightyService, and Dialog's rename prompt validates every edit with
 * GetErrorTextForFileName.
 */
package com.zalrodor.catchapp.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.FileManagerListItemType;
import com.zalrodor.catchapp.enums.FileTypeCategoryRuleType;
import com.zalrodor.catchapp.enums.UserStatusLevel;
import com.zalrodor.catchapp.enums.UserStatusType;
import com.zalrodor.catchapp.interfaces.IFileRenamedHandler;
import com.zalrodor.catchapp.models.FileTypeCategory;
import com.zalrodor.catchapp.models.FileTypeCategoryRule;
import com.zalrodor.catchapp.models.LocalListViewItem;
import com.zalrodor.catchapp.models.MusicAlbumViewItem;
import com.zalrodor.catchapp.models.MusicTrackViewItem;
import com.zalrodor.catchapp.models.TaskToThrow;
import com.zalrodor.catchapp.models.UserStatus;
import com.zalrodor.catchapp.models.filemanager.FileManagerListViewItem;
import com.zalrodor.catchapp.services.MightyService;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.filehelper.models.ImageAlbumInfo;
import com.zalrodor.common.filehelper.models.UnknownProviderItem;
import com.zalrodor.common.filehelper.models.items.FileItem;
import com.zalrodor.common.filehelper.models.items.GalleryItem;
import com.zalrodor.common.filehelper.models.items.MusicAlbumItem;
import com.zalrodor.common.filehelper.models.items.MusicTrackItem;
import com.zalrodor.common.filehelper.models.items.base.BaseItem;
import com.zalrodor.common.filehelper.tools.FileHelperUtils;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.common.filehelper.tools.PermissionUtils;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.BrowseCategoryType;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.DeviceType;
import com.zalrodor.connectionlib.interfaces.IAllCategoriesFound;
import com.zalrodor.connectionlib.interfaces.ICategoryFound;
import com.zalrodor.connectionlib.interfaces.global.IContentFound;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.FTFSCategory;
import com.zalrodor.connectionlib.models.SaveTo;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class Utils {
	/**
	 * Turns an album address of the form albums key + '/' + bucket id, as built by
	 * Convertor.ImageAlbumInfoToFSItem, back into the numeric bucket id. Null or empty gives 0,
	 * and whatever text remains after the prefix is removed must parse as a long, or
	 * Long.parseLong throws NumberFormatException. Example: albums key + '/42' gives 42.
	 */
	public static long GetAlbumBucketIdFromUri(String bucketId){
		if (bucketId == null || bucketId.isEmpty()){
			return 0;
		}
		return Long.parseLong(bucketId.replace("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}/", ""));
	}
	/**
	 * Tints with MULTIPLY. -1 means grey, and any other value picks one of the six palette colors
	 * by its absolute value modulo 6, so equal values always get the same color. Example: 14 gives
	 * 14 % 6 = 2, the third color, catch3.
	 */
	public static void SetCatchColorFromInt(ImageView img, int hash_code){
		if (hash_code == -1){
			img.setColorFilter(Color.parseColor("#bfbfbf"), PorterDuff.Mode.MULTIPLY);
		}
		else {
			int[] colors = new int[]{
					ContextCompat.getColor(img.getContext(), R.color.catch1),
					ContextCompat.getColor(img.getContext(), R.color.catch2),
					ContextCompat.getColor(img.getContext(), R.color.catch3),
					ContextCompat.getColor(img.getContext(), R.color.catch4),
					ContextCompat.getColor(img.getContext(), R.color.catch5),
					ContextCompat.getColor(img.getContext(), R.color.catch6)
			};
			img.setColorFilter(colors[Math.abs(hash_code) % colors.length], PorterDuff.Mode.MULTIPLY);
		}
	}
	/**
	 * Colors by the name's hashCode, so equal names share a color. An empty name is sent as -1 and
	 * gets grey, as does a non-empty name whose hashCode happens to be -1.
	 */
	public static void SetCatchColorFromString(ImageView img, String name){
		if (!name.isEmpty()) {
			SetCatchColorFromInt(img, name.hashCode());
		}
		else {
			SetCatchColorFromInt(img, -1);
		}
	}

	/**
	 * Same selection as SetCatchColorFromInt, but over the alternative palette, and the color int
	 * is returned instead of applied to a view.
	 */
	public static int GetCatchAlternativeColorFromInt(Context context, int hash_code){
		if (hash_code == -1){
			return Color.parseColor("#bfbfbf");
		}
		else {
			int[] colors = new int[]{
					ContextCompat.getColor(context, R.color.catchAlt1),
					ContextCompat.getColor(context, R.color.catchAlt2),
					ContextCompat.getColor(context, R.color.catchAlt3),
					ContextCompat.getColor(context, R.color.catchAlt4),
					ContextCompat.getColor(context, R.color.catchAlt5),
					ContextCompat.getColor(context, R.color.catchAlt6)
			};
			return colors[Math.abs(hash_code) % colors.length];
		}
	}

	public static int GetCatchAlternativeColorFromString(Context context, String name){
		if (!name.isEmpty()) {
			return GetCatchAlternativeColorFromInt(context, name.hashCode());
		}
		else
		{
			return GetCatchAlternativeColorFromInt(context, -1);
		}
	}

	/**
	 * Returns the stored device id. The first time the stored value is empty it generates a new id
	 * and persists it, so later calls return that same id.
	 */
	public static String GetDeviceId(Context context){
		String deviceId = Settings.getDeviceId(context);
		if (deviceId.isEmpty()){
			deviceId = CoreUtils.generateNewDeviceId();
			Settings.setDeviceId(context, deviceId);
		}
		return deviceId;
	}

	/**
	 * An UNDEFINED level gives an empty string, and a ROOKIE type or level 0 gives the shared
	 * rookie text. Every other combination is looked up by a resource name built at runtime.
	 */
	public static String GetUserStatusName(Context context, UserStatus us){
		if (us.level == UserStatusLevel.UNDEFINED) {
			return "";
		}
		if (us.type == UserStatusType.ROOKIE || us.level == UserStatusLevel.LVL_0) {
			return context.getString(R.string.status_rookie);
		}
		// The name has the form status_<role>_<type>_<level>, built from the enums' resource
		// strings and the level's numeric value. If no such string exists, getIdentifier returns 0
		// and getString throws Resources.NotFoundException.
		String resourceName = "status_" + us.role.getResString() + "_" + us.type.getResString() + "_" + us.level.getValue();
		return context.getString(context.getResources().getIdentifier(resourceName, "string", context.getPackageName()));
	}

	/**
	 * Method trying to define proper file category by it's extension
	 * @param context - Context, necessary for reading settings
	 * @param extension - Searching extension
	 * @return Uri of the proper category, or the saving path for other formats
	 */
	public static Uri GetSavePathForExtension(Context context, String extension){
		if (extension == null || extension.isEmpty()){
			return Settings.getOtherFormatsSavingPath(context);
		}

		// The rule table is read once and scanned in two passes. In this first pass, an EXTENSION
		// rule equal to the extension, ignoring case, returns its category at once, so earlier
		// categories win ties.
		List<FileTypeCategory> categories = SQLiteController.getInstance().GetAllFileTypeCategories();

		for (FileTypeCategory cat : categories){
			List<FileTypeCategoryRule> rules = cat.getRules();
			for (FileTypeCategoryRule rule : rules){
				if (rule.getType() == FileTypeCategoryRuleType.EXTENSION){
					if (rule.getValue().equalsIgnoreCase(extension)){
						return cat.getUri();
					}
				}
			}
		}

		// The MIME type is derived only when no extension rule matched. An extension with no known
		// MIME type falls back to the saving path for other formats.
		String mime = FileHelperUtils.getMimeTypeFromExtension(extension);

		if (mime == null || mime.isEmpty()){
			return Settings.getOtherFormatsSavingPath(context);
		}

		FileTypeCategory fzCat = null;
		for (FileTypeCategory cat : categories){
			List<FileTypeCategoryRule> rules = cat.getRules();
			for (FileTypeCategoryRule rule : rules){
				if (rule.getType() == FileTypeCategoryRuleType.MIME_TYPE){
					String[] ruleParts = rule.getValue().split("/");
					// Rule values that do not split into exactly two parts around '/' are skipped.
					if (ruleParts.length != 2){
						continue;
					}
					String[] mime_parts = mime.split("/");
					if (ruleParts[0].equalsIgnoreCase(mime_parts[0])){
						if (ruleParts[1].equalsIgnoreCase("*")){
							fzCat = cat;
							continue;
						}
						if (ruleParts[1].equalsIgnoreCase(mime_parts[1])){
							return cat.getUri();
						}
					}
				}
			}
		}

		if (fzCat != null){
			return fzCat.getUri();
		}

		return Settings.getOtherFormatsSavingPath(context);
	}

	/**
	 * The positive button marks the warning as shown and, on M or later, opens the system
	 * battery-optimization list. The negative button leaves that flag unset, so
	 * ShouldShowBatteryOptimizationWarning keeps returning true afterwards.
	 */
	public static void ShowRequestIgnoreBackgroundRestriction(Context activityContext){
		UtilsCommon.Dialog.showIgnoreOpenSettingsAlert(
				activityContext,
				activityContext.getString(R.string.dlg_title_warning),
				activityContext.getString(R.string.dlg_battery_optimization_backup_body),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Settings.setIsBatteryOptimizationDlgShown(activityContext, true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							Intent intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
							activityContext.startActivity(intent);
						}
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				}
		);
	}
	/**
	 * Below M, or without a PowerManager, this reports false, meaning the app is treated as not
	 * exempt.
	 */
	public static boolean IsIgnoringBatteryOptimization(Context context){
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager != null) {
			return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
		}
		return false;
	}

	/**
	 * True only on M or later, when the app is not exempt from battery optimization and the
	 * warning has not been accepted yet.
	 */
	public static boolean ShouldShowBatteryOptimizationWarning(Context context){
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				!IsIgnoringBatteryOptimization(context) &&
				!Settings.isBatteryOptimizationDlgShown(context));
	}

	/**
	 * Visible rows are real children, indexed from the first visible position. Any other position
	 * gets a fresh view from the adapter, built with no view to recycle and not attached to the
	 * list. Example: first visible 10 with 5 children covers 10 to 14, so position 12 returns
	 * child 2 and position 20 asks the adapter.
	 */
	public static View GetViewByPosition(ListView listView, int position) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if ((position < firstListItemPosition) || (position > lastListItemPosition) ) {
			return listView.getAdapter().getView(position, null, listView);
		} else {
			final int childIndex = position - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	/**
	 * Returns null when the name is valid for the target device type. Otherwise it returns the
	 * message of the first failed check, in this order: empty, forbidden character, exact reserved
	 * name, reserved prefix, reserved suffix, length.
	 */
	public static String GetErrorTextForFileName(Context context, DeviceType deviceType, String filename) {
		if (filename == null || filename.isEmpty()) {
			return context.getString(R.string.err_name_empty);
		}
		String[] invalid_symbols = null;
		String[] reserved_names = null;
		String[] reserved_names_with_prefixes = null;
		String[] reserved_names_with_suffixes = null;

		int max_len = 0;
		// Windows gets the full character, device-name and trailing-dot rules, and eIOSDevType,
		// eMACDevType and eAndroidDevType share a smaller set. A type not listed here leaves every
		// list null and max_len at 0, so each non-empty name fails the length check.
		switch (deviceType) {
			case eWindowsDevType: {
				invalid_symbols = new String[]{
						"|", "\\", "?", "*", "<", "\"", ":", ">", "/", "'"
				};
				reserved_names = new String[]{
						".", "..", "CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
						"LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
				};
				reserved_names_with_prefixes = new String[]{
						"CON.", "PRN.", "AUX.", "NUL.", "COM1.", "COM2.", "COM3.", "COM4.", "COM5.", "COM6.", "COM7.", "COM8.", "COM9.",
						"LPT1.", "LPT2.", "LPT3.", "LPT4.", "LPT5.", "LPT6.", "LPT7.", "LPT8.", "LPT9."
				};
				reserved_names_with_suffixes = new String[]{
						"."
				};
				max_len = 255;
				break;
			}
			case eIOSDevType:
			case eMACDevType:
			case eAndroidDevType: {
				invalid_symbols = new String[]{
						"\"", "/"
				};
				reserved_names = new String[]{
						".", ".."
				};
				max_len = 255;
				break;
			}
		}

		// The message lists the whole forbidden set through Arrays.toString, not just the
		// character that was found.
		if (invalid_symbols != null && invalid_symbols.length > 0) {
			for (String symbol : invalid_symbols) {
				if (filename.contains(symbol)) {
					return context.getString(R.string.err_name_cant_contain, Arrays.toString(invalid_symbols));
				}
			}
		}

		// Exact reserved names compare case-insensitively, so 'con' and 'Con' fail just like
		// 'CON'.
		if (reserved_names != null && reserved_names.length > 0) {
			for (String reserved : reserved_names) {
				if (Objects.equals(reserved.toLowerCase(), filename.toLowerCase())) {
					return context.getString(R.string.err_name_cant_be, filename);
				}
			}
		}

		// Catches reserved device names that carry any extension. Example: 'con.txt' is not an
		// exact reserved name, but it starts with 'con.', so the error names 'CON.'.
		if (reserved_names_with_prefixes != null && reserved_names_with_prefixes.length > 0) {
			for (String reserved : reserved_names_with_prefixes) {
				if (filename.toLowerCase().startsWith(reserved.toLowerCase())) {
					return context.getString(R.string.err_name_cant_start_with, reserved);
				}
			}
		}

		if (reserved_names_with_suffixes != null && reserved_names_with_suffixes.length > 0) {
			for (String reserved : reserved_names_with_suffixes) {
				if (filename.endsWith(reserved)) {
					return context.getString(R.string.err_name_cant_end_with, reserved);
				}
			}
		}

		// Length is counted in UTF-16 chars of the full name, extension included.
		if (filename.length() > max_len) {
			return context.getString(R.string.err_name_cant_exceed, max_len);
		}
		return null;
	}

	/**
	 * Resolves each selected URI string into FSItems, queues them on the application as a
	 * TaskToThrow under requestId, and only then starts the sending service with that same id.
	 * URIs that resolve to nothing are dropped without an error.
	 */
	public static void SendFiles(String deviceNetName, ConnDeviceInfo cdi, int requestId, SaveTo saveTo, String[] uris, boolean isInitiator){
		CatchApplication app = CatchApplication.getApplication();
		List<FSItem> fsItems = new ArrayList<>();
		for (String uri : uris){
			// An album address expands to every media item in that album, with bucket-relative
			// descriptions and album-based formatted paths.
			if (uri.contains("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}")){
				fsItems.addAll(Convertor.GalleryItemsToFSItems(
						FilesObserver.Media.getAllMediaInAlbum(CatchApplication.getAppContext(), Utils.GetAlbumBucketIdFromUri(uri)),
						true,
						true
				));
			}
			else {
				Uri fileUri = Uri.parse(uri);
				// A media URI becomes one gallery item or one audio item. The gallery item's
				// formatted path uses the albums key only when the target category path is that
				// key.
				if ((FilesObserver.isMediaUri(fileUri))) {
					if (FilesObserver.Media.isGalleryUriExists(CatchApplication.getAppContext(), fileUri)) {
						GalleryItem gi = FilesObserver.Media.getGalleryItem(CatchApplication.getAppContext(), fileUri);
						if (gi != null) {
							fsItems.add(Convertor.GalleryItemToFSItem(
									gi,
									saveTo.getCategoryPath().equals("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}"),
									false
							));
						}
					} else if (FilesObserver.Media.isAudioUriExists(CatchApplication.getAppContext(), fileUri)) {
						MusicTrackItem mti = FilesObserver.Media.getMusicTrack(CatchApplication.getAppContext(), fileUri);
						if (mti != null) {
							fsItems.add(Convertor.MusicItemToFSItem(mti));
						}
					}
				} else {
					FileItem fi = FilesObserver.CommonFileProvider.getFileItem(CatchApplication.getAppContext(), fileUri);
					if (fi != null) {
						// A folder is sent as its recursive children, each described relative to
						// the folder. An empty folder is sent as itself, as a single item.
						if (fi.isFolder()) {
							List<FileItem> children = FilesObserver.CommonFileProvider.getChildrenRecursively(CatchApplication.getAppContext(), fileUri);
							if (children.size() == 0) {
								fsItems.add(Convertor.FileItemToFSItem(fi, saveTo.getCategoryPath()));
							} else {
								for (FileItem fileItem : children) {
									fsItems.add(Convertor.FileItemToFSItem(fi, fileItem, saveTo.getCategoryPath()));
								}
							}
						} else {
							// A plain file is passed as its own root, so GetRelativePath reduces
							// its description to the file name.
							fsItems.add(Convertor.FileItemToFSItem(fi, fi, saveTo.getCategoryPath()));
						}
					}
				}
			}
		}
		// The task is stored before the service intent is sent, so it already exists when the
		// service starts with this requestId.
		app.addTaskToThrow(new TaskToThrow(fsItems, requestId, saveTo));
		SendFiles(deviceNetName, cdi, requestId, isInitiator);
	}

	/**
	 * Starts MightyService with action sendFilesAction and a nested Bundle under sendInfo that
	 * holds devId, connInfo, taskId and isInitiator.
	 */
	public static void SendFiles(String destName, ConnDeviceInfo info, int requestId, boolean isInitiator){
		Intent intent = new Intent(CatchApplication.getAppContext(), MightyService.class);
		intent.setAction("sendFilesAction");
		Bundle bundle = new Bundle();
		bundle.putString("devId", destName);
		bundle.putParcelable("connInfo", info);
		bundle.putInt("taskId", requestId);
		bundle.putBoolean("isInitiator", isInitiator);
		intent.putExtra("sendInfo", bundle);
		CatchApplication.getAppContext().startService(intent);
	}

	/**
	 * Applies the night mode to the app at once and also stores it through Settings.
	 */
	public static void SelectTheme(Context context, int theme){
		AppCompatDelegate.setDefaultNightMode(theme);
		Settings.setTheme(context, theme);
	}

	/**
	 * Runs synchronously and builds the browse roots in a fixed order: albums, images, video,
	 * persisted storage-access folders, the download folder and the sandbox. Each category goes to
	 * categoryFoundHandler as soon as it is built, and the full array goes to allCategoriesHandler
	 * once at the end.
	 */
	public static void GetAllCategories(Context context, boolean foldersOnly, ICategoryFound categoryFoundHandler, IAllCategoriesFound allCategoriesHandler){
		List<FTFSCategory> categories = new ArrayList<>();
		boolean imagesAccess;
		boolean videoAccess;
		// From TIRAMISU on, image and video access are judged by their own media permissions.
		// Before that, WRITE_EXTERNAL_STORAGE decides both.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			imagesAccess = !PermissionUtils.shouldAskPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
			videoAccess = !PermissionUtils.shouldAskPermission(context, Manifest.permission.READ_MEDIA_VIDEO);
			PermissionUtils.shouldAskPermission(context, Manifest.permission.READ_MEDIA_AUDIO);
		} else {
			imagesAccess = !PermissionUtils.shouldAskPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			videoAccess = imagesAccess;
		}

		// Albums need either image or video access and are listed even when foldersOnly is set.
		// The category is added only if at least one album exists.
		if (imagesAccess || videoAccess) {
			//Albums category
			FTFSCategory fz = new FTFSCategory();
			fz.setName(context.getString(R.string.albums));
			fz.setPath("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}");
			fz.setFormattedPath(FileSystem.GetFormattedPathForCategory("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}"));
			fz.setReadablePath(FileSystem.GetReadablePath(context, "{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}", null));
			fz.setType(BrowseCategoryType.ALBUMS);
			ArrayList<ImageAlbumInfo> albums = FilesObserver.Media.getAllMediaAlbums(context);
			if (albums.size() > 0) {
				ArrayList<FSItem> fsItems = new ArrayList<>();
				for (ImageAlbumInfo album : albums) {
					FSItem temp = Convertor.ImageAlbumInfoToFSItem(album);
					if (temp.getSize() > -1L)
						fsItems.add(temp);
				}
				fz.setFiles(fsItems);
				categoryFoundHandler.onCategoryFound(fz);
				categories.add(fz);
			}
		}

		// Images and video are flat lists, so foldersOnly leaves them out. Each is added only when
		// it has at least one item.
		if (imagesAccess && !foldersOnly) {
			//Images category
			FTFSCategory fzImg = new FTFSCategory();
			fzImg.setName(context.getString(R.string.tab_local_images));
			fzImg.setPath("{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}");
			fzImg.setFormattedPath(FileSystem.GetFormattedPathForCategory("{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}"));
			fzImg.setReadablePath(FileSystem.GetReadablePath(context, "{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}", null));
			fzImg.setType(BrowseCategoryType.IMAGES);
			List<GalleryItem> items = FilesObserver.Media.getAllImages(
					context,
					0,
					true
			);
			ArrayList<FSItem> fsItems = Convertor.GalleryItemsToFSItems(items, false, false);
			if (fsItems.size() > 0) {
				fzImg.setFiles(fsItems);
				categoryFoundHandler.onCategoryFound(fzImg);
				categories.add(fzImg);
			}
		}

		if (videoAccess && !foldersOnly) {
			//Video category
			FTFSCategory fzVideo = new FTFSCategory();
			fzVideo.setName(context.getString(R.string.tab_local_video));
			fzVideo.setPath("{980606bb-4c3f-4802-ad79-651ec5838ec8}");
			fzVideo.setFormattedPath(FileSystem.GetFormattedPathForCategory("{980606bb-4c3f-4802-ad79-651ec5838ec8}"));
			fzVideo.setReadablePath(FileSystem.GetReadablePath(context, "{980606bb-4c3f-4802-ad79-651ec5838ec8}", null));
			fzVideo.setType(BrowseCategoryType.VIDEOS);
			List<GalleryItem> items = FilesObserver.Media.getAllVideos(
					context,
					0,
					true
			);
			ArrayList<FSItem> fsItems = Convertor.GalleryItemsToFSItems(items, false, false);
			if (fsItems.size() > 0) {
				fzVideo.setFiles(fsItems);
				categoryFoundHandler.onCategoryFound(fzVideo);
				categories.add(fzVideo);
			}
		}

		//Other persisted folders
		for (UriPermission uriPermission : Utils.SortPersistedUriPermissions(context.getContentResolver().getPersistedUriPermissions())){
			// Persisted grants are visited in SortPersistedUriPermissions order. The download
			// folder's grant is skipped because it gets its own category below, and grants whose
			// root document cannot be queried or listed are skipped too.
			if (uriPermission.getUri().equals(Settings.getOtherFormatsSavingPath(context))){
				continue;
			}
			// Persisted grants are tree URIs. The document URI of the tree root is what gets
			// listed and stored as the category path.
			Uri uri = DocumentsContract.buildDocumentUriUsingTree(
					uriPermission.getUri(),
					FilesObserver.Document.getDocumentId(uriPermission.getUri())
			);
			if (!Utils.FileSystem.CheckAccessToUri(context, uri)) {
				continue;
			}
			List<FileItem> children = FilesObserver.Document.getChildren(context, uri);
			if (children == null){
				continue;
			}
			FTFSCategory fz = new FTFSCategory();
			fz.setPath(uri.toString());
			fz.setFormattedPath(FileSystem.GetFormattedPathForCategory(uri.toString()));
			fz.setReadablePath(FileSystem.GetReadablePath(context, null, uri));
			String uriSegment = uri.getLastPathSegment();
			// A last segment of 'primary:' marks internal storage, and another bare volume root
			// such as 'XXXX-XXXX:' marks an SD card. Anything with a folder after the colon, such
			// as 'primary:Download', is OTHER.
			if (uriSegment != null && uriSegment.equals("primary:")) {
				fz.setType(BrowseCategoryType.PRIMARY);
			}
			else if (uriSegment != null && uriSegment.endsWith(":") && uriSegment.lastIndexOf("/") == -1){
				fz.setType(BrowseCategoryType.SDCARD);
			}
			else
			{
				fz.setType(BrowseCategoryType.OTHER);
			}
			fz.setName(FileSystem.GetReadableNameFromUri(context, uri, true));
			ArrayList<FSItem> fsItems = new ArrayList<>();
			for (FileItem temp : children){
				if (foldersOnly && !temp.isFolder()) continue;
				fsItems.add(Convertor.FileItemToFSItem(temp, uri.toString()));
			}
			fz.setFiles(fsItems);
			categoryFoundHandler.onCategoryFound(fz);
			categories.add(fz);
		}

		//Download folder
		Uri uri = Settings.getOtherFormatsSavingPath(context);
		// The download folder is listed even when empty, as long as its children can be read. When
		// it is the sandbox directory it carries the sandbox label.
		List<FileItem> children = FilesObserver.CommonFileProvider.getChildren(context, uri);
		if (children != null){
			FTFSCategory fz = new FTFSCategory();
			if (uri.equals(FileManager.GetSandboxDir())) {
			  	fz.setName(context.getString(R.string.item_sandbox));
			}
			else
			{
				fz.setName(context.getString(R.string.item_caught_files));
			}
			fz.setPath(uri.toString());
			fz.setType(BrowseCategoryType.DOWNLOADS);
			fz.setFormattedPath(FileSystem.GetFormattedPathForCategory(uri.toString()));
			fz.setReadablePath(FileSystem.GetReadablePath(context, null, uri));
			ArrayList<FSItem> fsItems = new ArrayList<>();
			for (FileItem temp : children){
				if (foldersOnly && !temp.isFolder()) continue;
				fsItems.add(Convertor.FileItemToFSItem(temp, uri.toString()));
			}
			fz.setFiles(fsItems);
			categoryFoundHandler.onCategoryFound(fz);
			categories.add(fz);
		}

		//Sandbox folder
		Uri sandBoxUri = FileManager.GetSandboxDir();
		// A separate sandbox category appears only when the sandbox is not already the download
		// folder and holds at least one entry, so it is never listed twice.
		if (!Settings.getOtherFormatsSavingPath(context).equals(sandBoxUri)) {
			List<FileItem> sandboxChildren = FilesObserver.CommonFileProvider.getChildren(context, sandBoxUri);
			if (sandboxChildren != null && sandboxChildren.size() > 0) {
				FTFSCategory fz = new FTFSCategory();
				fz.setName(context.getString(R.string.item_sandbox));
				fz.setPath(sandBoxUri.toString());
				fz.setType(BrowseCategoryType.DOWNLOADS);
				fz.setFormattedPath(FileSystem.GetFormattedPathForCategory(sandBoxUri.toString()));
				fz.setReadablePath(FileSystem.GetReadablePath(context, null, sandBoxUri));
				ArrayList<FSItem> fsItems = new ArrayList<>();
				for (FileItem temp : sandboxChildren) {
					if (foldersOnly && !temp.isFolder()) continue;
					fsItems.add(Convertor.FileItemToFSItem(temp, sandBoxUri.toString()));
				}
				fz.setFiles(fsItems);
				categoryFoundHandler.onCategoryFound(fz);
				categories.add(fz);
			}
		}

		allCategoriesHandler.onAllCategoriesFound(categories.toArray(new FTFSCategory[]{}));
	}

	/**
	 * Lists one browse location and reports it through a single synchronous onContentFound call.
	 * The call carries the parent to go back to, the items, and either success or
	 * FSERR_NO_ACCESS_TO_CONTENT.
	 */
	public static void GetContent(Context context, String uri, String categoryUri, boolean foldersOnly, IContentFound contentFoundHandler){
		FSItem parent = null;
		ArrayList<FSItem> fsItems = new ArrayList<>();
		DTError error = DTError.DTERR_SUCCESS;
		// Images, video and single-album contents are flat media lists, so a folders-only request
		// for them is answered with an access error and no items.
		if (uri.equals("{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}")){
			if (foldersOnly){
				error = DTError.FSERR_NO_ACCESS_TO_CONTENT;
			}
			else {
				fsItems = Convertor.GalleryItemsToFSItems(FilesObserver.Media.getAllImages(context, 0, true), false, false);
			}
		}
		else if (uri.equals("{980606bb-4c3f-4802-ad79-651ec5838ec8}")){
			if (foldersOnly){
				error = DTError.FSERR_NO_ACCESS_TO_CONTENT;
			}
			else {
				fsItems = Convertor.GalleryItemsToFSItems(FilesObserver.Media.getAllVideos(context, 0, true), false, false);
			}
		}
		else if (uri.equals("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}")){
			// The albums root lists every album as a folder item, even for folders-only requests.
			for (ImageAlbumInfo album : FilesObserver.Media.getAllMediaAlbums(context)){
				fsItems.add(Convertor.ImageAlbumInfoToFSItem(album));
			}
		}
		else if (uri.contains("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}")){
			if (foldersOnly){
				error = DTError.FSERR_NO_ACCESS_TO_CONTENT;
			}
			else {
				fsItems = Convertor.GalleryItemsToFSItems(
						FilesObserver.Media.getAllMediaInAlbum(context, Utils.GetAlbumBucketIdFromUri(uri)),
						true,
						false
				);
			}
		}
		else {
			// Any other string is treated as a URI. Null children from the provider mean the
			// location cannot be read.
			List<FileItem> children = FilesObserver.CommonFileProvider.getChildren(context, Uri.parse(uri));
			if (children == null){
				error = DTError.FSERR_NO_ACCESS_TO_CONTENT;
			}
			else {
				for (FileItem temp : children) {
					if (foldersOnly && !temp.isFolder()) continue;
					fsItems.add(Convertor.FileItemToFSItem(temp, categoryUri));
				}
			}
		}
		// Inside the albums tree the parent is a synthetic albums-root folder, except at the
		// albums root itself, where it stays null.
		if (uri.contains("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}")){
			if (!uri.equals("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}")) {
				parent = new FSItem(
						context.getString(R.string.albums),
						"{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}",
						"",
						"{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}",
						0,
						0,
						true
				);
			}
		}
		else {
			// Elsewhere, a parent is looked up only after a successful listing below the category
			// root. Locations that IsRootUri accepts, such as persisted roots and the download
			// folder, get none.
			if (error == DTError.DTERR_SUCCESS && !categoryUri.equals(uri) && !FileSystem.IsRootUri(CatchApplication.getAppContext(), Uri.parse(uri))) {
				FileItem tmp = FilesObserver.CommonFileProvider.getParent(context, Uri.parse(uri));
				if (tmp != null) {
					parent = Convertor.FileItemToFSItem(tmp, categoryUri);
				}
			}
		}

		contentFoundHandler.onContentFound(
				parent,
				fsItems.toArray(new FSItem[]{}),
				error);
	}

	/**
	 * Returns the category name followed by everything from the first '/' of the formatted path.
	 * The category root, or a path without '/', gives an empty string. Example: name Pics and path
	 * 12345/trip/a.jpg give Pics/trip/a.jpg.
	 */
	public static String GetDescriptionPathFromFormattedPath(FTFSCategory cat, String path){
		String addpath = "";
		if (cat.getFormattedPath().equals(path)){
			return addpath;
		}

		int start;
		start = path.indexOf("/");
		if (start == -1){
			return addpath;
		}

		addpath = cat.getName() + path.substring(start);

		return addpath;
	}
	/**
	 * Sorts the given list in place and returns that same list. Null last segments come first,
	 * then bare volume roots with 'primary:' ahead of the rest in alphabetical order, then
	 * folders, with those under 'primary:' first and each group alphabetical. Example: XXXX:Music,
	 * primary:, primary:Download, XXXX: become primary:, XXXX:, primary:Download, XXXX:Music.
	 */
	public static List<UriPermission> SortPersistedUriPermissions(List<UriPermission> permissions){
		Collections.sort(permissions, new Comparator<UriPermission>() {
			public int compare(UriPermission uri1, UriPermission uri2) {
				String str1 = uri1.getUri().getLastPathSegment();
				String str2 = uri2.getUri().getLastPathSegment();
				if (str1 == null) {
					return -1;
				}
				else if (str2 == null){
					return 1;
				}
				else if (str1.endsWith(":")){
					if (str2.endsWith(":")){
						if (str1.equals("primary:")){
							return -1;
						}
						else if (str2.equals("primary:")){
							return 1;
						}
						else
						{
							return str1.compareTo(str2);
						}
					}
					else {
						return -1;
					}
				}
				else if (!str1.endsWith(":") && str2.endsWith(":")){
					return 1;
				}
				else if (str1.contains("primary:") && str2.contains("primary:")){
					return str1.compareTo(str2);
				}
				else if (str1.contains("primary:")){
					return -1;
				}
				else if (str2.contains("primary:")){
					return 1;
				}
				else {
					return str1.compareTo(str2);
				}
			}
		});
		return permissions;
	}

	public static class Dialog{
		/**
		 * Shows a rename prompt on the current activity and reports either listener.onCanRename
		 * with the full new name or listener.onCancel. Without a usable activity it reports a
		 * cancel at once.
		 */
		public static void showRenameDialog(
				DeviceType deviceType,
				Uri uri,
				String nameWOExt,
				String ext,
				boolean nameWOExtOnly,
				IFileRenamedHandler listener
		){
			Activity activity = CatchApplication.getCurrentActivity();
			if (!UtilsCommon.checkActivity(activity)){
				if (listener != null){
					listener.onCancel(uri);
				}
				return;
			}
			@SuppressLint("InflateParams") View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_rename_file, null, false);

			final TextInputLayout newNameLayout = dialogView.findViewById(R.id.newNameLayout);
			// The extension is shown as a fixed, non-editable suffix. It is appended again before
			// validation and before the new name is reported.
			if (ext != null){
				newNameLayout.setSuffixText("." + ext);
			}
			final EditText newNameTxt = dialogView.findViewById(R.id.newName);
			newNameTxt.requestFocus();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(newNameTxt, InputMethodManager.SHOW_IMPLICIT);
			}
			// The initial text is set before the watcher is attached, so no error shows for the
			// starting name until the first edit.
			newNameTxt.setText(nameWOExt);
			newNameTxt.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String newName = newNameTxt.getText().toString().trim();
					if (ext != null){
						newName += "." + ext;
					}
					// Validation runs on every change against the trimmed name plus extension. The
					// layout's error text is also the state that the OK button checks.
					String error = GetErrorTextForFileName(activity, deviceType, newName);
					newNameLayout.setError(error);
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			if (nameWOExtOnly) {
				newNameTxt.setSelection(0, nameWOExt.length());
			}
			else {
				// Without nameWOExtOnly, the selection stops before the last dot when that dot is
				// neither the first nor the last char. Example: photo.jpg selects photo, while
				// .hidden and name. select everything.
				int dotIx = nameWOExt.lastIndexOf(".");
				if (dotIx > 0 && dotIx != (nameWOExt.length() - 1)) {
					newNameTxt.setSelection(0, dotIx);
				} else {
					newNameTxt.setSelection(0, nameWOExt.length());
				}
			}

			final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(activity.getString(R.string.rename));
			alert.setView(dialogView);
			alert.setCancelable(true);
			alert.setPositiveButton(activity.getString(R.string.ok), null);
			alert.setNegativeButton(activity.getString(R.string.cancel), null);

			final AlertDialog dialog = alert.create();
			// Back press or a touch outside reports onCancel here. The negative button calls
			// onCancel itself and then dismisses, and dismiss does not fire this listener, so the
			// cancel is reported once.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					listener.onCancel(uri);
				}
			});
			// The buttons were given null listeners in the builder and get real ones here, so a
			// positive click while an error is shown leaves the dialog open.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String newName = newNameTxt.getText().toString().trim();
							if (ext != null){
								newName += "." + ext;
							}
							if (newNameLayout.getError() == null) {
								listener.onCanRename(uri, newName);
								dialog.dismiss();
							}
						}
					});
					((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							listener.onCancel(uri);
							dialog.dismiss();
						}
					});
				}
			});
			dialog.show();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		/**
		 * Opens a vendor security app's autostart screen by explicit component name. If that app
		 * or activity is missing, the failure is only logged, so the button then does nothing
		 * visible.
		 */
		public static void showAutorunXiaomiDialog(Context context) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.dlg_xiaomi_enable_autostart_title);
			builder.setMessage(R.string.dlg_xiaomi_enable_autostart_body);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						Intent intent = new Intent();
						intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.v("MainActivity", "Failed to launch AutoStart Screen ", e);
					} catch (Exception e) {
						Log.v("MainActivity", "Failed to launch AutoStart Screen ", e);
					}
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
			builder.show();
		}
	}

	public static class FileSystem{
		public static void ClearCaughtFilesEmptyFolders(String relativePath){
			// Remove empty parent folders up to the sandbox root
			File fileD = new File(FileManager.GetSandboxDir().getPath() + "/" + relativePath);
			// The walk starts at the parent, so the target itself is never removed. It climbs
			// until it reaches the sandbox root path, deleting each directory that is empty at
			// that point, so a directory emptied by the previous deletion goes next. A null
			// listFiles, meaning not a directory or unreadable, stops the walk.
			File parent = fileD.getParentFile();

			while (parent != null && !parent.getAbsolutePath().equals(FileManager.GetSandboxDir().getPath())){
				if (parent.listFiles() == null){
					break;
				}
				if (parent.listFiles().length == 0){
					parent.delete();
				}
				parent = parent.getParentFile();
			}
		}
		/**
		 * The three media keys pass through unchanged. Any other category becomes its
		 * String.hashCode in decimal, which may be negative, giving a short fixed token for a long
		 * URI.
		 */
		public static String GetFormattedPathForCategory(String rawPath){
			if ("{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}".equals(rawPath) ||
					"{980606bb-4c3f-4802-ad79-651ec5838ec8}".equals(rawPath) ||
					"{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}".equals(rawPath)) {
				return rawPath;
			}
			return String.valueOf(rawPath.hashCode());
		}
		/**
		 * Builds key/bucketId/name, choosing the video or images key from the item when no
		 * category is given. The joined text is URL-decoded and a leading '/' is dropped. Example:
		 * an image in bucket 42 named a.jpg gives images key/42/a.jpg.
		 */
		public static String GetFormattedPath(String category, GalleryItem gi) {
			String cat;
			if (category == null || category.isEmpty()) {
				if (gi.getIsVideo()) {
					cat = "{980606bb-4c3f-4802-ad79-651ec5838ec8}";
				}
				else {
					cat = "{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}";
				}
			}
			else {
				cat = category;
			}

			cat = GetFormattedPathForCategory(cat);

			String fsData = Uri.decode(gi.getBucketId() + "/" + gi.getName());

			if (fsData.startsWith("/")){
				fsData = fsData.substring(1);
			}

			if (!fsData.isEmpty()){
				return cat + "/" + fsData;
			}

			return cat;
		}

		/**
		 * With no category, the result is '/' plus the whole decoded URI. Media categories use
		 * bucketId/name from the media store and fall back to the URI. Other categories strip the
		 * category URI text out of the item URI and put the category hash in front.
		 */
		public static String GetFormattedPath(String category, Uri uri) {
			String cat;
			String fsData;

			if (category == null || category.isEmpty()) {
				cat = "";
				fsData = uri.toString();
			}
			else {
				cat = GetFormattedPathForCategory(category);

				if ("{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}".equals(category) ||
						"{980606bb-4c3f-4802-ad79-651ec5838ec8}".equals(category) ||
						"{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}".equals(category)) {
					GalleryItem imageItem = FilesObserver.Media.getGalleryItem(CatchApplication.getAppContext(), uri);
					if (imageItem != null) {
						fsData = imageItem.getBucketId() + "/" + imageItem.getName();
					}
					else {
						fsData = uri.toString();
					}
				} else {
					// For the download folder, the tree URI is swapped for its document URI first,
					// so that form rather than the tree form is the text removed from the item
					// URI.
					if (Settings.getOtherFormatsSavingPath(CatchApplication.getAppContext()).toString().equals(category)){
						category = FilesObserver.Document.getDocumentUriFromTree(Settings.getOtherFormatsSavingPath(CatchApplication.getAppContext())).toString();
						fsData = uri.toString().replace(category, "");
					}
					else {
						fsData = uri.toString().replace(category, "");
					}
				}
			}

			fsData = Uri.decode(fsData);

			if (fsData.startsWith("/")){
				fsData = fsData.substring(1);
			}

			if (!fsData.isEmpty()){
				return cat + "/" + fsData;
			}
			return cat;
		}

		/**
		 * Builds root name/.../file name by walking provider parents up from the file until the
		 * root is reached, the root's own name included. If the root is never met, the walk runs
		 * until getParent returns null. Example: root Photos holding trip/a.jpg gives
		 * Photos/trip/a.jpg.
		 */
		public static String GetRelativePath(Uri rootFolder, Uri fileUri){
			FileItem rootFileItem = FilesObserver.CommonFileProvider.getFileItem(CatchApplication.getAppContext(), fileUri);
			if (rootFolder.equals(fileUri)){
				return rootFileItem != null ? rootFileItem.getName() : "";
			}
			StringBuilder sb = new StringBuilder();
			FileItem temp;
			// A root URI has no parents to add, so only its own name ends up in the result.
			if (!IsRootUri(CatchApplication.getAppContext(), fileUri)){
				temp = FilesObserver.CommonFileProvider.getParent(CatchApplication.getAppContext(), fileUri);
				while (temp != null){
					sb.insert(0, temp.getName() + "/");
					if (temp.getUri().equals(rootFolder)){
						break;
					}
					temp = FilesObserver.CommonFileProvider.getParent(CatchApplication.getAppContext(), temp.getUri());
				}
			}

			if (rootFileItem != null){
				sb.insert(sb.length(), rootFileItem.getName());
			}

			return sb.toString();
		}

		public static String GetRelativePath(String... strings) {
			return TextUtils.join("/", strings);
		}

		/**
		 * Both empty gives an empty string, and no category gives the readable URI path. A media
		 * key gives its label, plus '/' and the URI path when a URI is given. Any other category
		 * without a URI returns null.
		 */
		public static String GetReadablePath(Context context, String category, Uri uri){
			String path = "";
			if ((category == null || category.isEmpty()) && uri == null){
				return path;
			}
			if (category == null || category.isEmpty()) {
				path = GetReadablePathFromUri(context, uri, false);
			}
			else {
				if ("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}".equals(category)) {
					path = context.getString(R.string.albums);
				} else if ("{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}".equals(category)) {
					path = context.getString(R.string.tab_local_images);
				} else if ("{980606bb-4c3f-4802-ad79-651ec5838ec8}".equals(category)) {
					path = context.getString(R.string.tab_local_video);
				} else {
					path = null;
				}
				if (uri != null) {
					if (path != null) {
						path += "/";
					} else {
						path = "";
					}
					path += GetReadablePathFromUri(context, uri, false);
				}
			}

			return path;
		}

		/**
		 * Same as GetDescriptionPathFromFormattedPath, except that the category root, or a path
		 * without '/', returns the category name instead of an empty string.
		 */
		public static String GetReadablePathFromFormattedPath(FTFSCategory cat, String path){
			if (cat.getFormattedPath().equals(path)){
				return cat.getName();
			}

			int start;
			start = path.indexOf("/");
			if (start == -1){
				return cat.getName();
			}

			return cat.getName() + path.substring(start);
		}

		/**
		 * Takes the volume id before the first ':' of the last segment. A segment that is only ':'
		 * splits into an empty array, hence the length check.
		 */
		public static String GetVolumeNameForUri(Context context, Uri uri){
			String uriSegment = uri.getLastPathSegment();
			if (uriSegment == null){
				return "";
			}
			String[] splitted = uriSegment.split(":");
			if (splitted.length > 0){
				return GetReadableNameFromVolumeName(context, splitted[0], true);
			}
			return "";
		}

		/**
		 * primary and home map to fixed labels. Other volumes give a plain 'SD Card' when not
		 * detailed, and otherwise a name checked against MediaStore. From Q on, external_primary
		 * counts as internal storage, a name matching an external volume becomes 'SD Card (name)',
		 * and an unmatched name is returned unchanged.
		 */
		public static String GetReadableNameFromVolumeName(Context context, String volumeName, boolean detailed) {
			if ("primary".equals(volumeName)) {
				if (detailed) {
					return context.getString(R.string.item_internal_file_system_root);
				}
				else {
					return context.getString(R.string.item_internal_storage);
				}
			} else if ("home".equals(volumeName)) {
				if (detailed) {
					return "home";
				}
				else {
					return context.getString(R.string.item_documents);
				}
			} else {
				if (!detailed) {
					return "SD Card";
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					if ("external_primary".equals(volumeName)) {
						return context.getString(R.string.item_internal_storage);
					}
					String ret = volumeName;
					for (String vol : MediaStore.getExternalVolumeNames(context)) {
						if ("external_primary".equals(vol)) {
							continue;
						}
						if (volumeName.equalsIgnoreCase(vol)) {
							ret = "SD Card (" + volumeName + ")";
							// StorageManager.getStorageVolume(Uri) exists from Android 11 (R).
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								// The read-only label is added only when the volume's state is
								// MEDIA_MOUNTED_READ_ONLY.
								String state = context.getSystemService(StorageManager.class).getStorageVolume(MediaStore.Files.getContentUri(vol)).getState();
								if (!state.equals(Environment.MEDIA_MOUNTED) && state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
									ret = ret + " (" + CatchApplication.getAppContext().getString(R.string.item_read_only) + ")";
								}
							}
						}
					}

					return ret;
				} else {
					return "SD Card (" + volumeName + ")";
				}
			}
		}

		/**
		 * For document URIs, the new name is appended to the document id in the last segment,
		 * after '/' or straight after ':' for a volume root, and the whole id is re-encoded.
		 * Example: primary:Docs gives primary%3ADocs%2Fnew.txt, and primary: gives
		 * primary%3Anew.txt. Other URIs use Uri.withAppendedPath.
		 */
		public static Uri CombineUriAndName(Uri uri, String addName){
			Uri ret;
			if (FilesObserver.isDocumentUri(uri)) {
				// Keeps everything up to and including the last '/'. The text after it is the
				// encoded last segment, which gets replaced.
				String parentStr = uri.toString().substring(0, uri.toString().lastIndexOf("/") + 1);
				String newNameSegment = uri.getLastPathSegment();
				newNameSegment += newNameSegment.endsWith(":") ? "" : "/";
				newNameSegment += addName;
				newNameSegment = Uri.encode(newNameSegment);
				ret = Uri.parse(parentStr + newNameSegment);
				Log.i("!!!!!!!!!!", "CombineUriAndName ret: " + ret);
			}
			else {
				ret = Uri.withAppendedPath(uri, addName);
				Log.i("!!!!!!!!!!", "CombineUriAndName ret: " + ret);
			}

			return ret;
		}

		/**
		 * The download folder gets its label, and 'primary:' and 'home:' get theirs. Another bare
		 * volume root is named from its volume. Otherwise colons become slashes and the text after
		 * the last slash is returned. Example: XXXX:Music/Rock gives Rock.
		 */
		public static String GetReadableNameFromUri(Context context, Uri uri, boolean detailed) {
			if (uri.equals(Settings.getOtherFormatsSavingPath(context))){
				return context.getString(R.string.item_caught_files);
			}

			String uriTemp = uri.getLastPathSegment();
			if (uriTemp == null)
				return "";
			if (uriTemp.equals("primary:")){
				return context.getString(R.string.item_internal_storage);
			}
			if (uriTemp.equals("home:")){
				return context.getString(R.string.item_documents);
			}
			if (uriTemp.endsWith(":")) {
				return GetReadableNameFromVolumeName(context, uriTemp.replace(":", ""), detailed);
			}
			uriTemp = uriTemp.replace(":", "/");
			int lastIndexOf = uriTemp.lastIndexOf("/");
			if (lastIndexOf == -1) {
				return uriTemp;
			} else if (lastIndexOf == uriTemp.length() - 1) {
				// With a trailing slash, everything before it is returned, earlier slashes
				// included. Example: primary:Docs/ gives primary/Docs.
				return uriTemp.substring(0, lastIndexOf);
			} else {
				return uriTemp.substring(lastIndexOf + 1);
			}
		}

		/**
		 * For file URIs under the sandbox, the sandbox label replaces the sandbox prefix. Document
		 * URIs are rebuilt from their path segments with volume ids turned into readable names.
		 * Media URIs come back whole, and anything else comes back as its last segment.
		 */
		public static String GetReadablePathFromUri(Context context, Uri uri, boolean detailed){
			if (FilesObserver.isFileUri(uri)){
				String sandbox = context.getString(R.string.item_sandbox);
				if (uri.equals(FileManager.GetSandboxDir())){
					return sandbox;
				}
				else if (uri.toString().contains(FileManager.GetSandboxDir().toString())){
					return Uri.decode(uri.toString().replace(FileManager.GetSandboxDir().toString(), sandbox));
				}
				return uri.getLastPathSegment();
			}
			else if (FilesObserver.isDocumentUri(uri)) {
				List<String> displayResult = new ArrayList<>();
				// Example: the segments tree, primary:Docs, document, primary:Docs/a lose
				// 'document', then 'tree', then the tree id, because the document id contains it.
				// That leaves primary:Docs/a, which splits into primary:, Docs and a, giving the
				// internal storage label/Docs/a.
				LinkedList<String> path = new LinkedList<>(uri.getPathSegments());
				if (path.size() >= 3 && path.get(2).equals("document")) {
					path.remove(2);
				}
				if (path.get(0).equals("tree")) {
					path.remove("tree");
				}
				if (path.size() >= 2 && path.get(1).contains(path.get(0))) {
					path.remove(0);
				}

				for (String item : path) {
					for (String arrItem : item.replace(":", ":/").split("/")) {
						if (arrItem.endsWith(":")) {
							displayResult.add(GetReadableNameFromVolumeName(context, arrItem.replace(":", ""), detailed));
						} else {
							displayResult.add(arrItem);
						}
					}
				}
				return TextUtils.join("/", displayResult);
			}
			else if (FilesObserver.isMediaUri(uri)){
				return uri.toString();
			}
			else {
				return uri.getLastPathSegment();
			}
		}

		/**
		 * Example: a/b/c.txt gives c.txt here and a/b from GetParentFoldersFromRelativePath. A
		 * name without '/' is returned whole here and gives an empty string there.
		 */
		public static String GetFileNameFromRelativePath(String path){
			int lastIndex = path.lastIndexOf("/");
			if (lastIndex != -1){
				return path.substring(lastIndex + 1);
			}
			return path;
		}

		public static String GetParentFoldersFromRelativePath(String path){
			int index = path.lastIndexOf("/");
			if (index != -1){
				return path.substring(0, index);
			}
			return "";
		}

		/**
		 * Cleans every '/'-separated piece. It trims the piece, drops one trailing dot and removes
		 * backslash, <, >, :, *, double quote, ? and |. A leading dot the piece did not start with
		 * gets 'untitled file' in front. A piece left empty becomes 'untitled file' if it is last,
		 * else 'untitled folder'. Example: docs/<>/a.txt. gives docs/untitled folder/a.txt.
		 */
		public static String ValidatePath(String path) {
			String[] pieces = path.split("/");
			List<String> pieces_list = new LinkedList<String>();
			String ret = "";

			for (int i = 0; i < pieces.length; ++i) {

				String tmp = pieces[i];

				// A piece that already started with a dot, such as .git, keeps that dot.
				boolean tmp_dotted = tmp.startsWith(".");

				// Repeat the cleanup until the piece no longer changes
				boolean done = false;
				// Example: 'a. .' becomes 'a. ', then 'a', and then stays 'a', which ends the
				// loop.
				while (!done) {
					String next = tmp.trim();

					if (next.endsWith(".")) next = next.substring(0, next.length() - 1);

					next = next.replaceAll("[\\\\<>:*\"?|]", "");

					if (!tmp_dotted && next.startsWith(".")) {
						next = "untitled file" + next;
					}

					done = next.equals(tmp);
					tmp = next;
				}

				// Because split drops trailing empty strings, a trailing '/' adds no piece. A
				// leading '/' does yield an empty first piece, which becomes 'untitled folder'.
				if (tmp.isEmpty()) {
					if (i == pieces.length - 1) tmp = "untitled file";
					else tmp = "untitled folder";
				}

				pieces_list.add(tmp);
				ret = TextUtils.join("/", pieces_list);
			}

			return ret;
		}

		/**
		 * Finds a persisted grant whose last segment, with every ':' removed, equals the volume
		 * name ignoring case, and returns the document URI of that tree's root. Returns null when
		 * no grant matches. Example: XXXX-XXXX matches a grant ending XXXX-XXXX: but not one
		 * ending XXXX-XXXX:Music.
		 */
		public static Uri CheckAccessToVolumeRoot(Context context, String volumeName) {
			for (UriPermission uriPermission : context.getContentResolver().getPersistedUriPermissions()){
				String uriSegment = uriPermission.getUri().getLastPathSegment();
				if (uriSegment != null){
					uriSegment = uriSegment.replace(":", "");
					if (uriSegment.toLowerCase().equals(volumeName.toLowerCase())){
						return DocumentsContract.buildDocumentUriUsingTree(
								uriPermission.getUri(),
								FilesObserver.Document.getDocumentId(uriPermission.getUri())
						);
					}
				}
			}
			return null;
		}

		/**
		 * File URIs are accepted without a check. Tree URIs are first turned into their root
		 * document URI. Access then means that a query for the display name returns at least one
		 * row, and resolver errors count as no access.
		 */
		public static boolean CheckAccessToUri(Context context, Uri uri) {
			if (uri == null) {
				return false;
			}

			if (FilesObserver.isFileUri(uri)) {
				return true;
			}

			if (FilesObserver.isDocumentUri(uri)) {
				if (!DocumentsContract.isDocumentUri(context, uri)) {
					try {
						uri = DocumentsContract.buildDocumentUriUsingTree(
								uri,
								FilesObserver.Document.getDocumentId(uri)
						);
					} catch (Exception e) {
						return false;
					}
				}
			}

			ContentResolver resolver = context.getContentResolver();

			if (resolver == null) {
				return false;
			}

			try {
				Cursor c;
				String[] projection = new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME};
				c = resolver.query(uri, projection, null, null, null);
				if (c != null) {
					try {
						if (c.moveToFirst()) {
							return true;
						} else {
							return false;
						}
					} finally {
						c.close();
					}
				}

				return false;
			} catch (SecurityException | IllegalArgumentException | NullPointerException e) {
				return false;
			}
		}

		/**
		 * Returns the text after the last dot, or null when there is no dot. Example: a.tar.gz
		 * gives gz, .bashrc gives bashrc, and name. gives an empty string.
		 */
		public static String GetExtensionFromFileName(String fileName) {
			if (fileName.lastIndexOf(".") == -1) {
				return null;
			} else {
				return fileName.substring(fileName.lastIndexOf(".") + 1);
			}
		}

		/**
		 * True for the three media keys, the download folder, and any persisted tree URI in either
		 * its tree form or its root-document form. Each call reads the persisted grants anew.
		 */
		public static boolean IsRootUri(Context context, Uri uri) {
			if (uri.toString().equals("{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}")) {
				return true;
			}
			if (uri.toString().equals("{980606bb-4c3f-4802-ad79-651ec5838ec8}")) {
				return true;
			}
			if (uri.toString().equals("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}")) {
				return true;
			}
			if (uri.equals(Settings. getOtherFormatsSavingPath(context))){
				return true;
			}

			for (UriPermission uriPermission : context.getContentResolver().getPersistedUriPermissions()){
				if (uriPermission.getUri().equals(uri)){
					return true;
				}
				if (uri.equals(DocumentsContract.buildDocumentUriUsingTree(uriPermission.getUri(), FilesObserver.Document.getDocumentId(uriPermission.getUri())))){
					return true;
				}
			}
			return false;
		}

		/**
		 * First requires the last segment to be a bare volume root other than 'primary:', with no
		 * '/'. After that it applies the same root checks as IsRootUri.
		 */
		public static boolean IsSdCardUri(Context context, Uri uri) {
			String uriSegment = uri.getLastPathSegment();
			if (uriSegment == null || uriSegment.equals("primary:") || !uriSegment.endsWith(":") || uriSegment.lastIndexOf("/") != -1) {
				return false;
			}
			if (uri.toString().equals("{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}")) {
				return true;
			}
			if (uri.toString().equals("{980606bb-4c3f-4802-ad79-651ec5838ec8}")) {
				return true;
			}
			if (uri.toString().equals("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}")) {
				return true;
			}
			if (uri.equals(Settings. getOtherFormatsSavingPath(context))){
				return true;
			}

			for (UriPermission uriPermission : context.getContentResolver().getPersistedUriPermissions()){
				if (uriPermission.getUri().equals(uri)){
					return true;
				}
				if (uri.equals(DocumentsContract.buildDocumentUriUsingTree(uriPermission.getUri(), FilesObserver.Document.getDocumentId(uriPermission.getUri())))){
					return true;
				}
			}
			return false;
		}
	}

	public static class Convertor{
		/**
		 * Picks the largest whole unit: days if ms is an exact number of days, else hours if it is
		 * exact hours, else minutes rounded down. Example: 7,200,000 gives 2 hours, 90,000 gives 1
		 * minute, and 0 matches the day case with a count of 0.
		 */
		public static String MsToEvery(Context context, long ms){
			long days = TimeUnit.MILLISECONDS.toDays(ms);
			long hours = TimeUnit.MILLISECONDS.toHours(ms);
			long minutes = TimeUnit.MILLISECONDS.toMinutes(ms);

			if ((24L * days * 60L * 60L * 1000L) == ms){
				return context.getResources().getQuantityString(R.plurals.plural_day, (int)days, (int)days);
			}
			else if ((hours * 60L * 60L * 1000L) == ms){
				return context.getResources().getQuantityString(R.plurals.plural_hour, (int)hours, (int)hours);
			}
			else {
				return context.getResources().getQuantityString(R.plurals.plural_minute, (int)minutes, (int)minutes);
			}
		}

		/**
		 * Converts by the runtime type of the raw item, checking GalleryItem and MusicTrackItem
		 * before FileItem, and any other type gives null. File items get no category, so their
		 * formatted path is '/' plus the decoded URI.
		 */
		public static FSItem LocalListViewItemToFSItem(LocalListViewItem item){
			FSItem ret = null;
			if (item.getRawItem() instanceof GalleryItem){
				ret = GalleryItemToFSItem((GalleryItem)item.getRawItem(), false, false);
			}
			else if (item.getRawItem() instanceof MusicTrackItem){
				ret = MusicItemToFSItem((MusicTrackItem)item.getRawItem());
			}
			else if (item.getRawItem() instanceof FileItem){
				ret = FileItemToFSItem((FileItem) item.getRawItem(), null);
			}
			return ret;
		}

		/**
		 * The name doubles as the description, and the item is never marked as a folder.
		 */
		public static FSItem UnknownProviderItemToFSItem(UnknownProviderItem upi, String categoryUri){
			return new FSItem(upi.getName(), upi.getUri().toString(), upi.getName(), FileSystem.GetFormattedPath(
					categoryUri,
					upi.getUri()
			), upi.getLmd(), upi.getSize(), false);
		}

		/**
		 * Same dispatch as LocalListViewItemToFSItem, but over BaseItem subtypes. Any other
		 * subtype gets a generic non-folder FSItem instead of null.
		 */
		public static FSItem BaseItemToFSItem(BaseItem item, String categoryUri){
			FSItem ret = null;
			if (item instanceof MusicTrackItem){
				ret = MusicItemToFSItem((MusicTrackItem) item);
			}
			else if (item instanceof GalleryItem){
				ret = GalleryItemToFSItem((GalleryItem) item, false, false);
			}
			else if (item instanceof FileItem){
				ret = FileItemToFSItem((FileItem) item, categoryUri);
			}
			else if (item instanceof UnknownProviderItem){
				ret = UnknownProviderItemToFSItem((UnknownProviderItem) item, categoryUri);
			}
			else {
				ret = new FSItem(item.getName(), item.getUri().toString(), item.getName(), FileSystem.GetFormattedPath(
						categoryUri,
						item.getUri()
				), item.getLmd(), item.getSize(), false);
			}
			return ret;
		}

		/**
		 * Null or empty input gives an empty list, and null entries are skipped, so the result can
		 * be shorter than the input.
		 */
		public static ArrayList<FSItem> GalleryItemsToFSItems(List<GalleryItem> items, boolean albumCategory, boolean relativeNames){
			ArrayList<FSItem> fsItems = new ArrayList<>();
			if (items == null || items.size() == 0){
				return fsItems;
			}
			for (GalleryItem tempItem : items){
				if (tempItem == null) continue;
				fsItems.add(GalleryItemToFSItem(
						tempItem,
						albumCategory,
						relativeNames
				));
			}
			return fsItems;
		}
		/**
		 * relativeNames makes the description bucket name/file name. albumCategory files the
		 * formatted path under the albums key instead of the images or video key.
		 */
		public static FSItem GalleryItemToFSItem(GalleryItem tempItem, boolean albumCategory, boolean relativeNames){
			String name = tempItem.getName();
			String uri = tempItem.getUri().toString();
			String description;

			if (relativeNames) {
				description = FileSystem.GetRelativePath(tempItem.getBucketName(), tempItem.getName());
			}
			else {
				description = tempItem.getName();
			}
			String reformedPath;
			if (albumCategory) {
				reformedPath = FileSystem.GetFormattedPath("{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}", tempItem);
			}
			else {
				reformedPath = FileSystem.GetFormattedPath(tempItem.getIsVideo() ? "{980606bb-4c3f-4802-ad79-651ec5838ec8}" : "{0f4caff2-9e3c-4070-a5e6-f0615b00c63d}", tempItem);
			}
			long lastModified = tempItem.getLmd();
			long size = tempItem.getSize();

			return new FSItem(name, uri, description, reformedPath, lastModified, size, false);
		}
		/**
		 * The description is album name/track name. GetFormattedPath treats the fixed key as an
		 * ordinary category, so the formatted path is the key's hash followed by the decoded track
		 * URI, with any copy of the key text removed.
		 */
		public static FSItem MusicItemToFSItem(MusicTrackItem tempItem){
			String name = tempItem.getName();
			String uri = tempItem.getUri().toString();
			String description = tempItem.getParentAlbum().getName() + "/" + tempItem.getName();
			String reformedPath = FileSystem.GetFormattedPath("{cd40bd02-2c0a-4e7e-9c8e-db79593c51e7}", tempItem.getUri());
			long lastModified = tempItem.getLmd();
			long size = tempItem.getSize();

			return new FSItem(name, uri, description, reformedPath, lastModified, size, false);
		}
		/**
		 * The description is the bare name, and the folder flag is carried over.
		 */
		public static FSItem FileItemToFSItem(FileItem tempItem, String categoryUri){
			String name = tempItem.getName();
			String uri = tempItem.getUri().toString();
			String description = tempItem.getName();
			String reformedPath = FileSystem.GetFormattedPath(
					categoryUri,
					tempItem.getUri()
			);
			long lastModified = tempItem.getLmd();
			long size = tempItem.getSize();

			return new FSItem(name, uri, description, reformedPath, lastModified, size, tempItem.isFolder());
		}
		/**
		 * Name, URI and folder flag come from tempItem. The description is its path relative to
		 * rootItem, root name included, found by walking provider parents.
		 */
		public static FSItem FileItemToFSItem(FileItem rootItem, FileItem tempItem, String categoryUri){
			String name = tempItem.getName();
			String uri = tempItem.getUri().toString();
			String description = FileSystem.GetRelativePath(rootItem.getUri(), tempItem.getUri());
			String reformedPath = FileSystem.GetFormattedPath(
					categoryUri,
					tempItem.getUri()
			);
			long lastModified = tempItem.getLmd();
			long size = tempItem.getSize();

			return new FSItem(name, uri, description, reformedPath, lastModified, size, tempItem.isFolder());
		}

		/**
		 * The list type comes from the folder flag, and the formatted path uses no category. Only
		 * files get a file type, which is read from the URI.
		 */
		public static FileManagerListViewItem FileItemToFileManagerListViewItem(
				Context context,
				FileItem fileItem,
				FileManagerListViewItem parent
		){
			FileManagerListItemType type = fileItem.isFolder() ? FileManagerListItemType.FOLDER : FileManagerListItemType.FILE;
			FileManagerListViewItem ret = new FileManagerListViewItem(
					context,
					fileItem,
					FileSystem.GetFormattedPath("", fileItem.getUri()),
					type,
					parent
			);
			if (!fileItem.isFolder()){
				ret.setFileType(FileHelperUtils.getFileTypeForUri(context, fileItem.getUri()));
			}
			return ret;
		}

		/**
		 * The caller sets the list type, but a file type is still looked up only when fileItem is
		 * not a folder.
		 */
		public static FileManagerListViewItem FileItemToFileManagerListViewItem(
				Context context,
				FileItem fileItem,
				FileManagerListItemType type,
				FileManagerListViewItem parent
		){
			FileManagerListViewItem ret = new FileManagerListViewItem(
					context,
					fileItem,
					FileSystem.GetFormattedPath("", fileItem.getUri()),
					type,
					parent
			);
			if (!fileItem.isFolder()){
				ret.setFileType(FileHelperUtils.getFileTypeForUri(context, fileItem.getUri()));
			}
			return ret;
		}

		public static ArrayList<MusicAlbumViewItem> MusicAlbumItemsToMusicAlbumViewItems(ArrayList<MusicAlbumItem> items){
			ArrayList<MusicAlbumViewItem> tracks = new ArrayList<>();
			if (items != null && items.size() != 0) {
				for (MusicAlbumItem item: items){
					tracks.add(MusicAlbumItemToMusicAlbumViewItem(item));
				}
			}
			return tracks;
		}

		/**
		 * The album view item is created first so that each track view item can be given it as
		 * parent.
		 */
		public static MusicAlbumViewItem MusicAlbumItemToMusicAlbumViewItem(MusicAlbumItem item){
			MusicAlbumViewItem vi = new MusicAlbumViewItem(item);
			vi.setTracks(MusicTrackItemsToMusicTrackViewItems(item.getMusicTrackItems(), vi));
			return vi;
		}

		public static ArrayList<MusicTrackViewItem> MusicTrackItemsToMusicTrackViewItems(List<MusicTrackItem> items, MusicAlbumViewItem parent){
			ArrayList<MusicTrackViewItem> tracks = new ArrayList<>();
			if (items != null && items.size() != 0) {
				for (MusicTrackItem item: items){
					tracks.add(MusicTrackItemToMusicTrackViewItem(item, parent));
				}
			}
			return tracks;
		}

		public static MusicTrackViewItem MusicTrackItemToMusicTrackViewItem(MusicTrackItem item, MusicAlbumViewItem parent){
			return new MusicTrackViewItem(item, parent);
		}

		/**
		 * Albums become folder items whose URI and formatted path are both albums key/bucketId,
		 * the form GetAlbumBucketIdFromUri parses and GetContent and SendFiles recognise. Their
		 * size is always 0.
		 */
		public static FSItem ImageAlbumInfoToFSItem(ImageAlbumInfo ai){
			return new FSItem(
					ai.getName(),
					"{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}/" + ai.getBucketId(),
					ai.getName(),
					"{67fcf91b-8a00-4ec0-8189-91bb425c0b3b}/" + ai.getBucketId(),
					ai.getLastModDate(),
					0,
					true
			);
		}
	}
}
