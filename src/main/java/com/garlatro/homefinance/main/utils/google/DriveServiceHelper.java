/*
 * Keeps local backup files in step with a backup folder on Google Drive, using blocking Drive v3
 * calls. checkFilesInGoogleDrive is the entry point. It first finds or creates a
 * "Home-Finance.org" folder and a "BackUp" folder inside it, and stores their ids in fields that
 * every later query reads. It then deletes backups marked deleted, uploads backups missing from
 * Drive, and downloads .bk files that have no local record. Most IOExceptions are swallowed and
 * surface as a null id or an early return.
 */
package com.garlatro.homefinance.main.utils.google;

import android.os.Environment;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.objects.BackUp;
import com.garlatro.homefinance.main.objects.FileBackup;
import com.garlatro.homefinance.main.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DriveServiceHelper {
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        this.mDriveService = driveService;
    }

    /**
     * ID основной папки на жестком диске Google
     */
    private String mHomeFolderDriveId;

    /*
     * ID папки резервного копирования памяти данных на жестком диске Google
     */
    private String mBackupFolderDriveId;

    private String getHomeFolderDriveId() {
        return mHomeFolderDriveId;
    }

    private void setHomeFolderDriveId(String uploadFolderDriveId) {
        this.mHomeFolderDriveId = uploadFolderDriveId;
    }

    private String getBackupFolderDriveId() {
        return mBackupFolderDriveId;
    }

    private void setBackupFolderDriveId(String backupFolderDriveId) {
        this.mBackupFolderDriveId = backupFolderDriveId;
    }

    /**
     * Проверяет наличие и создает папку на жестком диске Google.
     */
    private boolean foldersGDExist() {
        setHomeFolderDriveId(getDriveIdByNameInParent("Home-Finance.org", null));
        if (getHomeFolderDriveId() != null) {
            setBackupFolderDriveId(getDriveIdByNameInParent("BackUp", getHomeFolderDriveId()));
        }

        return getBackupFolderDriveId() != null;
    }

    /**
     * Ищет папку или файл на диске Google. Если не может найти, тогда создаст.
     */
    private String getDriveIdByNameInParent(String name, String parentId) {
        String result = null;

        try {
            // Get id of the needed folder
            Drive.Files.List req = mDriveService.files().list()
                    .setFields("files(id)");
            // escape the name for the Drive query syntax
            String escapedName = name.replace("\\", "\\\\").replace("'", "\\'");
            if (parentId == null) {
                req.setQ("name = '" + escapedName + "' and trashed = false");
            } else {
                req.setQ("'" + parentId + "' in parents and name = '" + escapedName + "' and trashed = false");
            }
            List<com.google.api.services.drive.model.File> folderIds =
                    req.execute().getFiles();
            if (folderIds != null && !folderIds.isEmpty()) {
                // When several items share the name, the first one returned is used.
                result = folderIds.get(0).getId();
            }
        } catch (IOException e) {
            return null;
        }
        if (result == null) {
            // create folder
            result = createFolder(name, parentId);
        }

        return result;
    }

    /**
     * Creates a new folder on Google Drive.
     * @param folderName Name of the folder.
     * @param parentId ID of the parent folder.
     */
    private String createFolder(String folderName, String parentId) {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(folderName);
        if (parentId != null) {
            fileMetadata.setParents(Collections.singletonList(parentId));
        } else {
            fileMetadata.setParents(Collections.singletonList("root"));
        }
        // This MIME type makes Drive create a folder rather than a file.
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        try {
            com.google.api.services.drive.model.File file = mDriveService.files().create(fileMetadata)
                    .setFields("id")
                    .execute();
            return file.getId();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Проверяет, есть ли файл в папке Google Drive
     */
    public void checkFilesInGoogleDrive(ArrayList<FileBackup> arr) {
        if (!foldersGDExist()) {
            return;
        }

        // Deleting first keeps copyFilesToGD from uploading backups that are marked deleted.
        removeDeletedFilesFromGD(arr);
        copyFilesToGD(arr);
        copyFilesFromGD();
    }

    /**
     * Удаляет с Google Drive файлы, помеченные как удаленные, и удаляет их из списка,
     * указанного в parameter
     */
    private void removeDeletedFilesFromGD(ArrayList<FileBackup> listFiles) {
        ArrayList<FileBackup> remove = new ArrayList<>();
        for (FileBackup backup : listFiles) {
            if (backup.isDeleted()) {
                try {
                    if (backup.getDriveID() != null) {
                        mDriveService.files().delete(backup.getDriveID()).execute();
                    }
                    remove.add(backup);
                    AppManager.get().deleteBackUp(backup);
                } catch (IOException e) {
                    CommonUtils.log("Не удалось удалить файл '" + backup.getName() + "'" + "из Google Drive");
                }
            }
        }
        for (FileBackup item : remove) {
            listFiles.remove(item);
        }
    }

    /**
     * Copies files from google drive backup folder that have not yet been copied.
     */
    private void copyFilesFromGD() {
        // Get all files names in the backup folder on Google Drive
        try {
            List<com.google.api.services.drive.model.File> files =
                    mDriveService.files().list()
                            .setQ("'" + getBackupFolderDriveId() + "' in parents and trashed = false")
                            .setFields("files(id, name)")
                            .execute().getFiles();

            for (com.google.api.services.drive.model.File file : files) {
                String fileName = file.getName();
                if (fileName.endsWith(".bk")) {
                    // name without .bk
                    String name = fileName.replace(".bk", "");

                    if (AppManager.get().getBackup(name) == null) {
                        copyFileFromGoogleDrive(name, file);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches local backups to Drive by full name. A match only fills in a missing Drive id by
     * lookup. A name not found is uploaded, and the returned id is saved, which is null if the
     * upload failed.
     */
    private void copyFilesToGD(ArrayList<FileBackup> listFiles) {
        // Get all files names in the backup folder on Google Drive
        List<String> filesNamesGD = getFilesNameGD();
        // Null means the listing failed, so nothing is uploaded. An empty list means every backup
        // gets uploaded.
        if (filesNamesGD == null) return;

        for (FileBackup backup : listFiles) {
            if (filesNamesGD.contains(backup.getFullName())) {
                // Set drive id
                if (backup.getDriveID() == null || backup.getDriveID().isEmpty()) {
                    backup.setDriveID(getDriveIdByNameInParent(backup.getFullName(), getBackupFolderDriveId()));
                    backup.save();
                }
            } else {
                backup.setDriveID(sendFileToGD(backup));
                backup.save();
            }
        }
    }

    /**
     * Uploads the backup's file as application/zip into the backup folder. Returns the new id, or
     * null on IOException.
     */
    private String sendFileToGD(FileBackup backup) {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(backup.getFullName());
        fileMetadata.setParents(Collections.singletonList(getBackupFolderDriveId()));
        FileContent mediaContent = new FileContent("application/zip", backup.getFile());
        try {
            com.google.api.services.drive.model.File file = mDriveService.files().create(fileMetadata, mediaContent)
                    .setFields("id")
                    .execute();
            return file.getId();
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Gets Google Drive files name
     */
    private List<String> getFilesNameGD() {
        List<String> result = new ArrayList<>();

        try {
            List<com.google.api.services.drive.model.File> files = mDriveService.files().list()
                    .setQ("'" + getBackupFolderDriveId() + "' in parents and trashed = false")
                    .setFields("files(name)")
                    .execute().getFiles();

            if (files != null && !files.isEmpty()) {
                for (com.google.api.services.drive.model.File file : files) {
                    result.add(file.getName());
                }
            } else {
                CommonUtils.log("No files found.");
            }

            return result;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Downloads the file
     */
    private void copyFileFromGoogleDrive(String name, com.google.api.services.drive.model.File file) {
        String id = file.getId();

        ByteArrayOutputStream outputStreamDrive = new ByteArrayOutputStream();
        try {
            java.io.File baseDir = new java.io.File(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ?
                    AppManager.get().getAppContext().getExternalFilesDir(null) : Environment.getExternalStorageDirectory(), "Home-finance.org");
            java.io.File target = new java.io.File(baseDir, name + ".bk");
            // Rejects names that resolve outside baseDir, for example "../x", before any download
            // starts.
            if (!target.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + java.io.File.separator)) {
                return;
            }

            mDriveService.files().get(id)
                    .executeMediaAndDownloadTo(outputStreamDrive);

            // copying file to external storage
            String path = target.getPath();

            try (FileOutputStream outputStreamLocal = new FileOutputStream(path)) {
                outputStreamDrive.writeTo(outputStreamLocal);
            }
            outputStreamDrive.close();

            BackUp bk = new BackUp();
            bk.setDriveId(id);
            bk.setName(name);
            bk.save();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
