/*
 * Handles the install session's result broadcast. When the system needs the user to confirm, it
 * launches the confirmation activity carried in the intent. Any other result except success or a
 * user abort shows a toast.
 */
package com.solsavan.ember;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public class InstallReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    // A missing status reads as -999, which matches no case here and so ends in the failure toast.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) { confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(confirm); }
    } else if (status != PackageInstaller.STATUS_SUCCESS && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
      String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
      Toast.makeText(context, "Update not installed" + (msg != null ? ": " + msg : ""), Toast.LENGTH_LONG).show();
    }
  }
}
