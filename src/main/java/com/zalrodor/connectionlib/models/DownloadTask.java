/*
 * Bundles the parameters of one download task (id, destination, items, a client port and the
 * action to run afterwards); they are set once by the constructor and read through getters, since
 * there are no setters.
 */
package com.zalrodor.connectionlib.models;

import com.zalrodor.connectionlib.enums.EPostAction;

public class DownloadTask {
    private int taskId;
    private SaveTo saveTo;
    private FSItem[] files;
    private int clientPort;
    private EPostAction postAction;

    public DownloadTask(int taskId, SaveTo saveTo, FSItem[] files, int clientPort, EPostAction postAction){
        this.taskId = taskId;
        this.saveTo = saveTo;
        this.files = files;
        this.clientPort = clientPort;
        this.postAction = postAction;
    }

    public int getTaskId(){
        return this.taskId;
    }

    public SaveTo getSaveTo(){
        return this.saveTo;
    }

    public FSItem[] getFiles(){
        return this.files;
    }

    public int getClientPort(){
        return this.clientPort;
    }

    /**
     * Returns the post action as its integer through getValue, so a task built with a null
     * postAction throws NullPointerException here.
     */
    public int getPostActionInt(){
        return this.postAction.getValue();
    }
}
