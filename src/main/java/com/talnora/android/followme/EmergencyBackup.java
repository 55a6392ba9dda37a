/*
 * Lets the user send the user database out as an attachment and later restore it from a file that
 * another app opens with this activity. For a restore, onCreate turns the intent's data URI into a
 * File, first through the MediaStore DATA path and otherwise by copying the URI's stream into the
 * cache directory. It then asks for confirmation before copying that file over the user database.
 * For a backup, createEmergencyBackup checks storage and permission, then
 * CreateEmergencyBackupTask copies the database to external storage under a dated name and opens a
 * send intent. backupIsFromAttachment is set by getEmailAttachment and read by the restore button,
 * so that the cache copy can be removed afterwards.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class EmergencyBackup extends Activity {

    /**
     * True only after getEmailAttachment has written the stream to the cache file, so the restore
     * handler deletes that temporary copy and never a file it found by path.
     */
    private boolean backupIsFromAttachment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        File tempFile = null;
        try {
            // Any failure is caught here, including a null path, since new File(null) throws. That
            // leaves tempFile null and sends control to the attachment fallback.
            tempFile = new File(getRealPathFromURI(this, uri));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The stream copy is tried only when the path lookup threw. A path that comes back but
        // names a missing file goes straight to the error branch below.
        if(tempFile == null) { tempFile = getEmailAttachment(); }

        final File backupDb = tempFile;

        if(backupDb == null || !backupDb.exists()) {
            showErrorToast();
            Log.e("Emergency Backup", "Backup file not found.");
            Rollbar.reportMessage("Backup file not found.");
            return;
        }

        // Honeycomb (API 11) and later get the Holo light dialog theme. Older releases fall back
        // to the light no-title theme.
        ContextThemeWrapper ctw;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ctw = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {
            ctw = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( ctw );

        builder.setTitle(SyncEngine.localizeString(this, "Restore Backup"));
        builder.setMessage(SyncEngine.localizeString(this, "restoreBackupMessage", "Restoring this backup will revert all information inside of this application to when the backup was saved. Are you sure you want to proceed?"));
        builder.setPositiveButton(SyncEngine.localizeString(this, "Restore Backup"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserDatabase.resetDatabase();
                File restoredDb;
                if(SyncEngine.slug(EmergencyBackup.this).length() != 0){
                    //The slug is taken from the attachment file name, date.abbreviation.slug-android-backup.
                    //With no name (a file URI, or a provider that gives none) or no such field, this
                    //show's own path is used.
                    String attachmentFileName = getAttachmentFileName(getContentResolver(), getIntent().getData());
                    // A name built by getBackupFileName, such as
                    // "yyyyMMdd.abc.expo-android-backup", splits into three parts, and part 2
                    // minus the suffix gives "expo". A name without a slug,
                    // "yyyyMMdd.abc-android-backup", has only two parts, so null is passed.
                    String[] nameParts = attachmentFileName != null ? attachmentFileName.split("\\.") : new String[0];
                    restoredDb = ShellUtils.getDatabasePath(EmergencyBackup.this, "user.sqlite3", nameParts.length > 2 ? nameParts[2].replace("-android-backup", "") : null);
                } else {
                    restoredDb = ShellUtils.getDatabasePath(EmergencyBackup.this, "user.sqlite3");
                }

                try {
                    Utils.copyDirectory(backupDb, restoredDb);
                    Toast.makeText(EmergencyBackup.this, SyncEngine.localizeString(EmergencyBackup.this, "Backup restored"), Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                    showErrorToast();
                }

                // This runs whether the copy succeeded or failed, so the cache copy is always
                // removed once the user has confirmed.
                if(backupIsFromAttachment) {
                    backupDb.delete();
                }
            }
        });

        builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showErrorToast() {
        Toast.makeText(EmergencyBackup.this, SyncEngine.localizeString(this, "Error restoring data"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the DATA column of the first row for the URI. A null cursor, a missing column or an
     * empty result each throws here, and onCreate catches it. The cursor is closed on every path.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies the content behind the intent's URI into one fixed file in the cache directory and
     * returns it. It returns null when there is no URI, when the resolver gives no stream, or when
     * opening, reading or writing fails.
     */
    private File getEmailAttachment() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            InputStream attachment = null;
            FileOutputStream tmp = null;
            try {
                attachment = getContentResolver().openInputStream(uri);
                if(attachment == null) {
                    Log.d("debug", "Mail attachment failed to resolve");
                } else {
                    // Opening the stream truncates any earlier copy at this path, so each restore
                    // attempt starts from an empty file.
                    tmp = new FileOutputStream(getCacheDir().getPath() + "/temp.myfile");
                    byte[] buffer = new byte[1024];

                    int bytesRead;
                    // read returns -1 at the end of the stream. Testing for > 0 also ends the loop
                    // on a zero-length read.
                    while ((bytesRead = attachment.read(buffer)) > 0) {
                        tmp.write(buffer, 0, bytesRead);
                    }

                    backupIsFromAttachment = true;
                    // The finally block closes both streams before the caller receives this File,
                    // so the restore only ever reads a fully flushed copy.
                    return new File(getCacheDir().getPath() + "/temp.myfile");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            } catch (IOException e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            } finally {
                if(tmp != null) {
                    IoUtils.closeSilently(tmp);
                }
                if(attachment != null) {
                    IoUtils.closeSilently(attachment);
                }
            }
        }
        return null;
    }

    /**
     * The email-account dialog is shown when FMApplication.isIntentAvailable reports false for
     * ACTION_VIEW. The SD-card dialog is shown when external storage is not mounted. Otherwise the
     * backup starts only after the write permission is granted.
     */
    public static void createEmergencyBackup(final Context ctx) {
        if(FMApplication.isIntentAvailable(ctx, Intent.ACTION_VIEW)) {

            if (isSDCardAvailable()) {
                // When storage is mounted but ctx is not a PanesActivity, no permission is
                // requested and no backup starts.
                if(ctx instanceof PanesActivity) {
                     ((PanesActivity)ctx).getPermissionHandler().requestPermission(SyncEngine.localizeString(ctx, "backupWritePermissionRequested","The external storage write permission is required for saving the backup file."), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new PermissionHandler.PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            // An AsyncTask can execute only once, so each grant builds a fresh
                            // task.
                            new CreateEmergencyBackupTask(ctx).execute();
                        }

                        @Override
                        public void onPermissionDenied() {

                        }

                    }, true);
                }

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(SyncEngine.localizeString(ctx, "SD Card Needed"));
                builder.setMessage(SyncEngine.localizeString(ctx, "SD Card not found!."));
                builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
                    // An empty listener still gives the dialog an OK button, and pressing it
                    // dismisses the dialog.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(SyncEngine.localizeString(ctx, "Email Account Needed"));
            builder.setMessage(SyncEngine.localizeString(ctx, "You need an email account configured on your device to use this feature."));
            builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * Builds "yyyyMMdd.<abbreviation>[.<slug>]-android-backup" from the current local date. The
     * restore dialog reads the slug back as the third dot-separated part.
     */
    private static String getBackupFileName(Context ctx) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0 indexed.
        int day = cal.get(Calendar.DAY_OF_MONTH);

        StringBuilder backupFileName = new StringBuilder();
        backupFileName.append(year);
        // Zero-padding keeps the date at eight digits, so a March month is written as "03".
        backupFileName.append(String.format("%02d", month));
        backupFileName.append(String.format("%02d", day));
        backupFileName.append(".");
        backupFileName.append(SyncEngine.abbreviation(ctx));

        if(SyncEngine.slug(ctx).length() != 0) {
            backupFileName.append(".");
            backupFileName.append(SyncEngine.slug(ctx));
        }

        backupFileName.append("-android-backup");
        return backupFileName.toString();
    }

    private static boolean isSDCardAvailable(){
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the provider's DISPLAY_NAME for the first row. It returns null when there is no
     * cursor, no row, or no such column, and it closes the cursor before returning.
     */
    private static String getAttachmentFileName(ContentResolver contentResolver, Uri returnUri) {
        Cursor returnCursor = contentResolver.query(returnUri, new String[] {
                OpenableColumns.DISPLAY_NAME }, null, null, null);
        // A file URI has no provider to ask, so there is no cursor and no name.
        if (returnCursor == null) {
            return null;
        }
        try {
            boolean hasRow = returnCursor.moveToFirst();

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // getColumnIndex returns -1 when the column is absent, so nameIndex >= 0 guards the
            // read.
            return hasRow && nameIndex >= 0 ? returnCursor.getString(nameIndex) : null;
        } finally {
            returnCursor.close();
        }
    }

    /**
     * Runs the database copy on a background thread and fills intent there. onPostExecute then
     * starts that intent on the main thread, or shows the failure dialog.
     */
    private static class CreateEmergencyBackupTask extends AsyncTask<Void, Void, Void> {
        private Context ctx;
        Intent intent;

        public CreateEmergencyBackupTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File internalDB = ShellUtils.getDatabasePath(ctx, "user.sqlite3");
            File externalStorage = Environment.getExternalStorageDirectory();
            // The backup is written to the root of external storage under the dated name, so a
            // second backup for the same show on the same day overwrites the first.
            File backupDB = new File(externalStorage, getBackupFileName(ctx));
            String emailLocalized = SyncEngine.localizeString(ctx, "support@core-apps.com");

            try {
                // Backup to external directory
                Utils.copyDirectory(internalDB, backupDB);
                // If the copy or the URI creation throws, intent is never assigned, which
                // onPostExecute treats as a failed backup.
                Uri uri = Utils.createFileUri(ctx, backupDB);
                // The recipient is also given in EXTRA_EMAIL. The copied database goes in
                // EXTRA_STREAM, and the body carries the FMID.
                intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:" + emailLocalized));
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailLocalized});
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, SyncEngine.localizeString(ctx, "Emergency Backup"));
                intent.putExtra(Intent.EXTRA_TEXT, "FMID: " + SyncEngine.getFmid(ctx));
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void dummy) {
            if(intent != null) {
                try {
                    if(ctx instanceof PanesActivity) {
                        ((PanesActivity)ctx).disableSplashScreen();
                    }
                    // When no app can handle the send intent, startActivity throws. That case is
                    // caught and shows the same failure dialog as a failed copy.
                    ctx.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(SyncEngine.localizeString(ctx, "Error"));
                    builder.setMessage(SyncEngine.localizeString(ctx, "An error has occurred. Backup failed"));
                    builder.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(SyncEngine.localizeString(ctx, "Error"));
                builder.setMessage(SyncEngine.localizeString(ctx, "An error has occurred. Backup failed"));
                builder.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }
}
