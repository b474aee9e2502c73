/*
 * Handles status broadcasts from a PackageInstaller session. A pending-user-action status starts
 * the system confirmation intent in a new task and returns without calling Updater.done, leaving
 * that for a later status broadcast. Every other status, and a pending status whose confirmation
 * cannot be shown, calls Updater.done and shows a toast.
 */
package cr.refugio.dualtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast without a status extra defaults to failure, so it is reported as cancelled.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);

            if (confirm != null) {
                // A receiver's context is not an Activity, so starting an activity from it needs a
                // new task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(confirm);
                } catch (Exception e) {
                    Updater.done();
                    Toast.makeText(context, "El televisor bloqueo la instalacion", Toast.LENGTH_LONG).show();
                }
            } else {
                Updater.done();
            }

            return;
        }

        Updater.done();

        Toast.makeText(context, status == PackageInstaller.STATUS_SUCCESS ? "Actualizacion instalada" : "Actualizacion cancelada o no permitida", Toast.LENGTH_LONG).show();
    }
}
