package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.CreateIssueResponse;

/**
 * Sending state of one generation (a recorded session part), kept in the preferences as JSON.
 */
public class GenerationInfo {

    public enum State {
        SaveData,
        FormBundle,
        CreateIssue,
        UploadBundle,
        UpdateUploadStatus,
        Cleanup,
        Complete;

        /**
         * Nothing is left to send to the server in these states.
         */
        public static boolean isSendingFinished(State state) {
            return state == Cleanup || state == Complete;
        }
    }

    public int Generation;
    public State BundleState = State.SaveData;
    public CreateIssueResponse CreateIssueResponse;
    public int SendErrorCount;
    public StorageType StorageType;
    public boolean NotifyServerOnBundleUploadError;

    public GenerationInfo(int generation, StorageType storageType) {
        Generation = generation;
        StorageType = storageType;
    }

    public GenerationInfo(GenerationInfo other) {
        Generation = other.Generation;
        BundleState = other.BundleState;
        CreateIssueResponse = other.CreateIssueResponse;
        SendErrorCount = other.SendErrorCount;
        StorageType = other.StorageType;
        NotifyServerOnBundleUploadError = other.NotifyServerOnBundleUploadError;
    }
}
