package com.zalrodor.common.filehelper.tools;

import com.zalrodor.common.filehelper.models.FileActionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Links the request codes of the system consent dialogs to the file actions waiting for them.
 * Codes run from 20000 to 29999, apart from the app's other request codes.
 */
public class FileActionHelper {
    private static final FileActionHelper instance = new FileActionHelper();

    private final Map<Integer, FileActionInfo> actions = new HashMap<>();
    private final Map<Integer, List<FileActionInfo>> batches = new HashMap<>();
    private int lastRequestCode = 20000;

    public static FileActionHelper getInstance() {
        return instance;
    }

    public synchronized int register(FileActionInfo action) {
        int requestCode = nextRequestCode();
        actions.put(requestCode, action);
        return requestCode;
    }

    public synchronized int registerMultiple(List<FileActionInfo> batch) {
        int requestCode = nextRequestCode();
        batches.put(requestCode, batch);
        return requestCode;
    }

    /**
     * Removes and returns the action for this request code, or null.
     */
    public synchronized FileActionInfo extract(int requestCode) {
        return actions.remove(requestCode);
    }

    public synchronized List<FileActionInfo> extractMultiple(int requestCode) {
        return batches.remove(requestCode);
    }

    private int nextRequestCode() {
        lastRequestCode = lastRequestCode >= 29999 ? 20000 : lastRequestCode + 1;
        return lastRequestCode;
    }
}
